/*
 * Static helpers that each wrap one platform call: creating a topics request builder, stamping it
 * with a fixed ads SDK name, creating a deletion request builder, giving an audio track builder
 * its context, and starting an activity from a quick settings tile. The two empty registration
 * methods serve only as call points for MeasurementClient.
 */
package ads.privacy;

import android.adservices.measurement.DeletionRequest;
import android.adservices.topics.GetTopicsRequest;
import android.app.PendingIntent;
import android.content.Context;
import android.media.AudioTrack;

import com.alvadex.sstp.MainTileService;

public abstract class AdsRequestFactory {
    public static GetTopicsRequest.Builder newTopicsRequestBuilder() {
        return new GetTopicsRequest.Builder();
    }
    public static GetTopicsRequest.Builder withAdsSdkName(GetTopicsRequest.Builder builder) {
        // Returns the same builder it was given, so callers can chain this after
        // newTopicsRequestBuilder.
        return builder.setAdsSdkName("com.google.android.gms.ads");
    }
    public static void newDeletionRequestBuilder() {
        new DeletionRequest.Builder();
    }
    public static void noOpRegistration() {}
    public static void noOpRegistrationTrigger() {}
    public static void setAudioContext(AudioTrack.Builder builder, Context context) {
        builder.setContext(context);
    }
    public static void startActivityFromTile(MainTileService service, PendingIntent intent) {
        // The platform launches the PendingIntent and also collapses the quick settings panel the
        // tile sits in.
        service.startActivityAndCollapse(intent);
    }
}
