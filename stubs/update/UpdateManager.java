// Stand-in for Play Core's AppUpdateManager: an update check always reports no update available.
package update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import kotlin.jvm.functions.Function1;

import tasks.FailureListener;

public class UpdateManager {
    public final Handler handler = new Handler(Looper.getMainLooper());

    public UpdateManager(Context context) {
    }

    /**
     * Always reports no update and never calls onFailure.
     */
    public void requestUpdateInfo(Function1<? super UpdateInfo, ?> onSuccess, FailureListener onFailure) {
        onSuccess.invoke(new UpdateInfo(1, null));
    }
}
