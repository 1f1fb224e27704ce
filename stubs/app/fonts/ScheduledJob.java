// Stand-in (compile only) for androidx.work's job holder (its task executor), used by FontTask.NotifyWorkComplete; nothing runs it.
package app.fonts;

public class ScheduledJob {
    public Object taskExecutor;
}
