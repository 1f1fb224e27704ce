package app.net;

import android.app.ActivityManager;
import android.media.RouteDiscoveryPreference;
import android.os.ext.SdkExtensions;
import android.view.WindowInsetsController;

import com.google.android.gms.internal.ads.ww;

import java.util.List;

/**
 * Static wrappers that call newer platform APIs; callers must check the running API level first,
 * since these methods do no such check.
 */
public abstract class SdkCompat {
    /**
     * Retrieve the version number of the ad services SDK extension currently installed.
     */
    public static int getAdServicesVersion () {
        // 1000000 is the extension id this method's doc names as ad services; it is a plain int,
        // so a wrong id is not caught at compile time.
        return SdkExtensions.getExtensionVersion(1000000);
    }

    /**
     * Retrieve the version number of the SDK extension for API level 31.
     */
    public static int getSdkExtensionVersion31 () {
        return SdkExtensions.getExtensionVersion(31);
    }

    /**
     * Identical in every way to the above method, but for 30 instead of 31.
     */
    public static int getSdkExtensionVersion30 () {
        return SdkExtensions.getExtensionVersion(30);
    }

    /**
     * Create a route discovery builder for the given preferred features, without active scanning.
     */
    public static RouteDiscoveryPreference.Builder createRouteDiscoveryBuilder(ww id) {
        // The second argument false turns active scanning off.
        return new RouteDiscoveryPreference.Builder(id, false);
    }

    /**
     * Retrieve the list of historical process exit reasons for all packages and processes.
     */
    public static List listHistoricalExitReasons(ActivityManager activityManager) {
        // Passing pid 0 and maxNum 0 means no filter by process and no cap on how many records
        // come back.
        return activityManager.getHistoricalProcessExitReasons(null, 0, 0);
    }

    /**
     * Intentionally empty.
     */
    public static void doNothing () {
    }

    /**
     * Builds the route discovery preference and discards the result.
     */
    public static void buildRouteDiscovery(RouteDiscoveryPreference.Builder builder) {
        builder.build();
    }

    public static void setLightStatusBarsAppearance (final WindowInsetsController i) {
        // Mask and value are the same flag, so this flag is turned on and every other bar
        // appearance flag is left as it was.
        i.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }

    public static void setLightNavigationBarsAppearance (final WindowInsetsController i) {
        // Same mask-equals-value pattern as above, applied to the navigation bars flag.
        i.setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
    }
}
