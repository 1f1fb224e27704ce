package session

import android.content.Intent
import app.net.ConnectionListener
import com.google.android.gms.internal.ads.go

/** Sends the session's lines to the main screen as UPDATE broadcasts with a LOG extra. */
class SessionLogger(private val session: go, private val debugLog: Boolean) : ConnectionListener {
    override fun log(message: String) {
        session.j.vpnService.sendBroadcast(Intent("UPDATE").putExtra("LOG", message))
    }

    override fun debug(message: String) {
        // Debug lines are dropped unless debugLog was set when the logger was built.
        if (debugLog) log(message)
    }
}
