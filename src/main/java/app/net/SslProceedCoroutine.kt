package app.net

import app.analytics.Event
import app.analytics.EventStatus
import app.analytics.EventType

/** Submits an SSL [EventStatus.PROCEEDED] event once both checks pass. */
internal suspend fun SslChecker.runSslProceed() {
    // Both checks must hold; the event is submitted at most once per call and nothing is submitted
    // otherwise.
    if (!hasPendingSslError()) return
    if (!isSslShowing()) return
    action.events.submit(Event(EventType.SSL, EventStatus.PROCEEDED))
}
