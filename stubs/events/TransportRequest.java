// Stand-in (compile only) for datatransport's TransportContext (backend name), used by DeferredTask kind 0; nothing runs it.
package events;

public class TransportRequest {
    public String backendName;
}
