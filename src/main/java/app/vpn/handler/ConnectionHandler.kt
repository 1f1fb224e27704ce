package app.vpn.handler

import com.google.android.gms.internal.ads.go
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/** Catches what escapes the session's coroutines and ends the session with it. */
class ConnectionHandler(private val session: go) :
    AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
    /**
     * CancellationException never reaches this handler; only real failures go to session.fail.
     */
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        session.fail(exception)
    }
}
