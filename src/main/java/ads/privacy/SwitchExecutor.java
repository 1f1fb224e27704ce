/*
 * Executor whose behaviour is fixed by the mode given at construction: mode 0 runs tasks inline on
 * the calling thread and mode 1 hands them to the app container's IO executor.
 */
package ads.privacy;

import com.alvadex.sstp.MainActivity;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

import tasks.AppContainer;

public final class SwitchExecutor implements Executor {
    public final int mode;

    public SwitchExecutor(int mode) {
        this.mode = mode;
    }

    @Override // java.util.concurrent.Executor
    public final void execute(Runnable runnable) {
        // With mode 0, completion callbacks run on the thread that delivers them, with no thread
        // hop.
        switch (this.mode) {
            case 0:
                runnable.run();
                return;
            case 1:
                AppContainer.getInstance().delegate.ioExecutor.execute(runnable);
                return;
            default:
                WeakReference weakReference = MainActivity.weakInstance;
                return;
        }
    }
}
