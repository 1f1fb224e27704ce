// Stand-in for the Mobile Ads SDK's AdError (code and message).
package failures;

public class AdFailure {
    public final int code;
    public final String message;

    public AdFailure(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
