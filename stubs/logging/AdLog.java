// Stand-in for the Mobile Ads SDK's internal logger (zzm), used when a reward item cannot be read.
package logging;

import android.util.Log;

public final class AdLog {
    public static void log(String message, Throwable error) {
        Log.w("Ads", message, error);
    }
}
