// STAND-IN for an ads/consent analytics event; only app.net.SslProceedCoroutine (no caller) builds one.
package app.analytics;

public final class Event {
    public final EventType type;
    public final EventStatus status;

    public Event(EventType type, EventStatus status) {
        this.type = type;
        this.status = status;
    }
}
