// Stand-in (compile only) for datatransport's backend decorate(EventInternal), used by DeferredTask kind 0; nothing runs it.
package factory;

import events.EventContext;

public interface TransportFactory {
    EventContext decorate(EventContext context);
}
