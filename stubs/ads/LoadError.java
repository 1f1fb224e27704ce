// Stand-in for the Mobile Ads SDK's LoadAdError (code and message); the ad stand-ins answer every load with "No fill.".
package ads;

public class LoadError {
    public final int code;
    public final String message;

    public LoadError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
