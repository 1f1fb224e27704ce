// Stand-in (compile only) for the Mobile Ads SDK's logger (warn, error) used by the JSON helpers merged into VpnUtils; nothing runs it.
package logging;

public final class Logger {
    /**
     * Both methods drop their input; the SDK's logger writes it to the Android log.
     */
    public static void warn(String message) {
    }

    public static void error(String message, Throwable error) {
    }
}
