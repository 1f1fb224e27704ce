// Stand-in (compile only) for androidx.work's EnqueueRunnable, used by AppHelpers.enqueue; nothing runs it.
package workutils;

import workimpl.WorkEnqueueState;

public class EnqueueRunnable implements Runnable {
    public EnqueueRunnable(WorkEnqueueState state) {
    }

    /**
     * Does nothing, unlike androidx.work's EnqueueRunnable.
     */
    public void run() {
    }
}
