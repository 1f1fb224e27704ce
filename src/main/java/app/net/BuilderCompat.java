/*
 * Static one-call wrappers around Android builder setters for window insets, audio attributes,
 * audio tracks and VPN services. Each forwards its arguments to a single platform method and
 * returns either nothing or the new builder.
 */
package app.net;

import android.graphics.Insets;
import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.net.VpnService;
import android.view.WindowInsets;

public abstract class BuilderCompat {
    /**
     * Create an empty builder for android.view.WindowInsets.
     */
    public static android.view.WindowInsets.Builder createWindowInsetsBuilder () {
        return new WindowInsets.Builder();
    }

    /**
     * The new builder starts with the values of ins, so only the insets that change need setting.
     */
    public static android.view.WindowInsets.Builder createWindowInsetsBuilderFrom (android.view.WindowInsets ins) {
        return new WindowInsets.Builder(ins);
    }

    /**
     * Lets other apps capture the audio played with these attributes.
     */
    public static void allowCaptureByAll (AudioAttributes.Builder b) {
        b.setAllowedCapturePolicy(AudioAttributes.ALLOW_CAPTURE_BY_ALL);
    }

    public static void applyOffloadedPlayback (AudioTrack.Builder b, boolean offloaded) {
        b.setOffloadedPlayback(offloaded);
    }

    public static void setUnmetered (VpnService.Builder b) {
        b.setMetered(false);
    }

    public static void applySystemWindowInsets (WindowInsets.Builder b, Insets i) {
        b.setSystemWindowInsets(i);
    }

    public static void applyStableInsets (WindowInsets.Builder b, Insets i) {
        b.setStableInsets(i);
    }
}
