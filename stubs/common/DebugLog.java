// STAND-IN (compile only) for the Mobile Ads SDK's debug logger (WorkerTask mode 3); nothing runs it.
package common;

public final class DebugLog {

    private DebugLog() {}

    public static void log(String message) {
    }
}
