// STAND-IN for the ads/consent WebView SSL-error handler that app.net.SslProceedCoroutine (no caller)
// extends; it has only the members that file reads.
package app.net;

import app.analytics.Event;

public class SslChecker {
    public final Action action = new Action();

    public boolean hasPendingSslError() {
        return false;
    }

    public boolean isSslShowing() {
        return false;
    }

    public static class Action {
        public final Events events = new Events();
    }

    public static class Events {
        public void submit(Event event) {
        }
    }
}
