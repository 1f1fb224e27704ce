package com.alvadex.sstp

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.vpn.util.VpnUtils
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import session.ShadowVpnBuilder
import sstpserver.SstpServer
import java.io.Closeable

/**
 * The host's part of a run of the main screen: the stand-in SSTP server on loopback, MainActivity built by
 * Robolectric, and MainVpnService started (with the TUN stand-in, session.ShadowVpnBuilder) whenever the screen
 * asks the system to start it.
 */
class ScreenHost : Closeable {
    val server = SstpServer("alice", "secret")
    /**
     * Port 0 lets the system pick a free port. start returns the one bound.
     */
    val port = server.start(0)
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    private var service: ServiceController<MainVpnService>? = null
    /**
     * Raised on every start, so each startCommand gets a new id as the system gives.
     */
    private var startId = 0

    init {
        // Shared ShadowVpnBuilder state is reset here and again in close.
        ShadowVpnBuilder.reset()
        // A null prepare result means the VPN permission counts as granted, so no consent screen
        // comes up.
        ShadowVpnService.setPrepareResult(null)
    }

    /** A config (the app's defaults) that points at the stand-in server. */
    fun config(): JSONObject = JSONObject(VpnUtils.defaultConfig().toString())
        .put("remote_addr", "127.0.0.1").put("remote_port", port)
        .put("remote_username", "alice").put("remote_password", "secret")
        .put("auto_reconnect", false).put("traffic_statistics", false)

    fun open(intent: Intent = Intent(Intent.ACTION_MAIN)): MainActivity {
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        return activity
    }

    /** Clicks the control showing [text]. */
    fun click(text: String) {
        // The first match in depth-first order. !! fails the test if nothing shows the text.
        find(activity.window.decorView) { it is TextView && it.text.toString() == text }!!.performClick()
        idle()
    }

    fun texts(): List<String> {
        val all = mutableListOf<String>()
        // The match always returns false, so the walk visits every view and collects texts in tree
        // order.
        find(activity.window.decorView) { if (it is TextView) all += it.text.toString(); false }
        return all
    }

    /**
     * The log is the last TextView in the tree.
     */
    fun log(): String = texts().last()

    /**
     * Idles the main looper, and starts or hands on to the service what the screen asked for; a service that stopped
     * itself is gone, so a new one is made, as the system does.
     */
    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
        // nextStartedService removes the intent, so each start request is handled once.
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService ?: return
        startId++
        service = service?.takeUnless { shadowOf(it.get()).isStoppedBySelf }?.withIntent(intent)?.startCommand(0, startId)
            ?: Robolectric.buildService(MainVpnService::class.java, intent).create().startCommand(0, startId)
        // Idles again so what the service posted to the main thread runs.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls every 50 ms and checks once more at the end, so a condition met at the deadline
     * counts.
     */
    fun await(timeoutMs: Long = 30000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }

    private fun find(view: View, match: (View) -> Boolean): View? {
        if (match(view)) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i), match)?.let { return it }
        return null
    }

    override fun close() {
        // runCatching: a session that fails to close must not keep the server from closing.
        service?.let { runCatching { it.get().vpnSession?.c() } }
        ShadowVpnBuilder.reset()
        server.close()
    }
}
