// Stand-in (compile only) for datatransport's EventInternal, used by DeferredTask kind 0; nothing runs it.
package events;

public class EventContext {
}
