// Stand-in for Play Core's result receiver of the update confirmation dialog: it passes the result code on to the task source.
package update;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import tasks.TaskSource;

public class UpdateResultReceiver extends ResultReceiver {
    private final TaskSource taskSource;

    public UpdateResultReceiver(Handler handler, TaskSource taskSource) {
        super(handler);
        this.taskSource = taskSource;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        taskSource.setResult(resultCode);
    }
}
