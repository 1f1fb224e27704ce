/*
 * Turns an app update check result into either the update confirmation flow or a message on
 * MainActivity. When the result allows it, it opens PlayCoreDialogWrapperActivity with the
 * confirmation intent and a result receiver tied to the activity's UpdateManager handler. Each
 * result can start the flow once, because intentUsed is set before the activity starts.
 */
package app.main;

import android.app.PendingIntent;
import android.content.Intent;

import app.util.AppHelpers;

import com.alvadex.sstp.MainActivity;
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity;

import errors.UpdateFailure;

import kotlin.jvm.functions.Function1;

import java.lang.ref.WeakReference;

import tasks.TaskSource;

import update.UpdateInfo;
import update.UpdateManager;
import update.UpdateResultReceiver;

import kotlin.Unit;

public final class UpdateResultHandler implements Function1 {
    public final MainActivity activity;

    public UpdateResultHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    /**
     * Starts the update confirmation flow when an update is available, otherwise shows a message.
     * It always returns Unit.
     */
    @Override // kotlin.jvm.functions.Function1
    public final Object invoke(Object obj) {
        PendingIntent pendingIntent = null;
        UpdateInfo updateInfo = (UpdateInfo) obj;
        WeakReference weakReference = MainActivity.weakRef;
        int availability = updateInfo.availability;
        PendingIntent pendingIntent2 = updateInfo.pendingIntent;
        MainActivity mainActivity = this.activity;
        // Only availability value 2 leads on; any other value shows the message.
        if (availability == 2) {
            // Both required update options are always set here.
            byte b = (byte) (((byte) 0) | 1);
            byte b2 = (byte) (b | 2);
            // Traced: b is 0|1 = 1 and b2 is 1|2 = 3, so this check passes and no exception is
            // thrown.
            if (b2 == 3) {
                if (pendingIntent2 != null) {
                    pendingIntent = pendingIntent2;
                }
                // A result without a pending intent is treated as no update.
                if (pendingIntent != null) {
                    byte b3 = (byte) (((byte) (0 | 1)) | 2);
                    // getUpdateManager is called before the checks below, so it runs even when the
                    // flow is then refused.
                    UpdateManager updateManager = mainActivity.getUpdateManager();
                    if (b3 == 3) {
                        // A result whose intent was already used fails with code -4 rather than
                        // opening the dialog a second time.
                        if (updateInfo.intentUsed) {
                            AppHelpers.failedTask(new UpdateFailure(-4));
                        } else {
                            PendingIntent pendingIntent3 = pendingIntent2 != null ? pendingIntent2 : null;
                            if (pendingIntent3 != null) {
                                // This is set before startActivity, so a second call with the same
                                // result takes the -4 path.
                                updateInfo.intentUsed = true;
                                Intent intent = new Intent(mainActivity, (Class<?>) PlayCoreDialogWrapperActivity.class);
                                intent.putExtra("confirmation_intent", pendingIntent2 == null ? null : pendingIntent2);
                                TaskSource taskSource = new TaskSource();
                                // The TaskSource created here is passed only to the receiver.
                                intent.putExtra("result_receiver", new UpdateResultReceiver(updateManager.handler, taskSource));
                                mainActivity.startActivity(intent);
                            } else {
                                // Reached only if the pending intent is null at this point, and it
                                // fails with code -6.
                                AppHelpers.failedTask(new UpdateFailure(-6));
                            }
                        }
                    } else {
                        StringBuilder sb = new StringBuilder();
                        if ((b3 & 1) == 0) {
                            sb.append(" appUpdateType");
                        }
                        if ((b3 & 2) == 0) {
                            sb.append(" allowAssetPackDeletion");
                        }
                        throw new IllegalStateException("Missing required properties:".concat(sb.toString()));
                    }
                } else {
                    mainActivity.showMessage("No Update Available", 0);
                }
            } else {
                StringBuilder sb3 = new StringBuilder();
                if ((b2 & 1) == 0) {
                    sb3.append(" appUpdateType");
                }
                if ((b2 & 2) == 0) {
                    sb3.append(" allowAssetPackDeletion");
                }
                throw new IllegalStateException("Missing required properties:".concat(sb3.toString()));
            }
        } else {
            mainActivity.showMessage("No Update Available", 0);
        }
        return Unit.INSTANCE;
    }
}
