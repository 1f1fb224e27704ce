// Stand-in for Play Core's AppUpdateInfo: availability (1 = no update, 2 = update available), the confirmation
// PendingIntent and whether it was used.
package update;

import android.app.PendingIntent;

public class UpdateInfo {
    public final int availability;
    public final PendingIntent pendingIntent;
    public boolean intentUsed;

    public UpdateInfo(int availability, PendingIntent pendingIntent) {
        this.availability = availability;
        this.pendingIntent = pendingIntent;
    }
}
