// Stand-in (compile only) for androidx.arch.core's ArchTaskExecutor (getInstance().delegate.ioExecutor), used by
// SwitchExecutor mode 1; nothing runs it.
package tasks;

import java.util.concurrent.Executor;

public class AppContainer {
    public TaskExecutor delegate;

    /**
     * Always throws, unlike ArchTaskExecutor.getInstance.
     */
    public static AppContainer getInstance() {
        throw new UnsupportedOperationException();
    }

    public static class TaskExecutor {
        public Executor ioExecutor;
    }
}
