// Stand-in (compile only) for androidx.work's WorkManagerImpl (its task executor d), used by AppHelpers.enqueue; nothing runs it.
package workimpl;

import app.util.AppHelpers;

public abstract class WorkManagerImpl extends AppHelpers {
    public TaskExecutor d;

    public interface TaskExecutor {
        void l(Runnable runnable);
    }
}
