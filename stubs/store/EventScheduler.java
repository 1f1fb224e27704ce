// Stand-in (compile only) for datatransport's SynchronizationGuard.runCriticalSection, used by DeferredTask kind 0; nothing runs it.
package store;

public interface EventScheduler {
    void runInCriticalSection(Object criticalSection);
}
