// Stand-in (compile only) for datatransport's SynchronizationGuard, used by DeferredTask kind 0; nothing runs it.
package sync;

public interface CriticalSectionGuard {
}
