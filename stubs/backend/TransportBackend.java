// Stand-in (compile only) for datatransport's TransportBackend, used by DeferredTask kind 0; nothing runs it.
package backend;

public interface TransportBackend {
}
