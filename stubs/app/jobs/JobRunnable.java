// Stand-in (compile only) for an androidx.work job runnable, used by FontTask.NotifyWorkComplete; nothing runs it.
package app.jobs;

import app.fonts.ScheduledJob;

public class JobRunnable implements Runnable {
    public JobRunnable(int kind, ScheduledJob job) {
    }

    public void run() {
    }
}
