// Stand-in (compile only) for androidx.work's Logger, used by AppHelpers.enqueue; nothing runs it.
package work;

public class Logger {
    public static Logger get() {
        throw new UnsupportedOperationException();
    }

    /**
     * Logs nothing, unlike androidx.work.
     */
    public void warning(String tag, String message) {
    }
}
