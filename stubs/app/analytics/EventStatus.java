// STAND-IN for an ads/consent analytics event status; only app.net.SslProceedCoroutine (no caller) uses it.
package app.analytics;

public enum EventStatus {
    PROCEEDED
}
