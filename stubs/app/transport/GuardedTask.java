// Stand-in (compile only) for datatransport's critical-section lambda that persists an event (DeferredTask kind 0); nothing runs it.
package app.transport;

import events.EventContext;
import events.TransportRequest;

public class GuardedTask {
    public GuardedTask(TransportScheduler scheduler, TransportRequest request, EventContext context, int kind) {
    }
}
