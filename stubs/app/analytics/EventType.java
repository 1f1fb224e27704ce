// STAND-IN for an ads/consent analytics event type; only app.net.SslProceedCoroutine (no caller) uses it.
package app.analytics;

public enum EventType {
    SSL
}
