// Stand-in (compile only) for androidx.work's serial task executor, used by FontTask.NotifyWorkComplete; nothing runs it.
package app.scheduling;

public interface EventScheduler {
    void execute(Runnable runnable);
}
