/*
 * Pairs an SSTP server on a local port with a MainVpnService run under Robolectric. start() resets
 * builder state, starts the server, writes a config pointing at it and starts the service with a
 * CONNECT intent. Tests watch the session through logs() and await(). close() ends the session,
 * clears builder state and stops the server.
 */
package session

import android.content.Intent
import android.os.Looper
import app.vpn.util.VpnUtils
import com.alvadex.sstp.MainVpnService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVpnService
import sstpserver.SstpServer
import java.io.Closeable

/** Starts the stand-in SSTP server and the service the way the tile does, with the config pointing at the server. */
class VpnHarness(auth: String = "mschapv2") : Closeable {
    val server = SstpServer("alice", "secret").apply {
        authentication = auth
        ipv6 = true
    }
    private var controller: ServiceController<MainVpnService>? = null
    /**
     * Only valid after start() or startAgain(); before either of them the controller is null.
     */
    val service: MainVpnService get() = controller!!.get()

    fun start(vararg settings: Pair<String, Any>): MainVpnService {
        configure(*settings)
        VpnUtils.putPrefValue(true, "start")
        // A null prepare result makes VpnService.prepare report that the user has already allowed
        // the VPN.
        ShadowVpnService.setPrepareResult(null)
        // Calls create() and then startCommand with start id 1; startAgain uses id 2 for the next
        // service the system would create.
        controller = Robolectric.buildService(MainVpnService::class.java, Intent("CONNECT")).create().startCommand(0, 1)
        return service
    }

    /** Starts a new service with [intent], as the system does once the last one stopped itself. */
    fun startAgain(intent: Intent): MainVpnService {
        controller = Robolectric.buildService(MainVpnService::class.java, intent).create().startCommand(0, 2)
        return service
    }

    /** Starts the server and writes a config that points at it. */
    fun configure(vararg settings: Pair<String, Any>) {
        ShadowVpnBuilder.reset()
        val port = server.start(0)
        // Defaults come first and settings are added after them, so a setting with the same key
        // replaces the default.
        val config = mapOf<String, Any>(
            "remote_addr" to "127.0.0.1", "remote_port" to port, "remote_username" to "alice",
            "remote_password" to "secret", "mschapv2" to (server.authentication == "mschapv2"),
            "pap" to (server.authentication == "pap"), "auto_reconnect" to false, "traffic_statistics" to false,
            "debug_log" to true, "authentication_timeout" to 20000, "lcp_timeout" to 20000
        ) + settings
        config.forEach { (key, value) -> VpnUtils.setConfigValue(value, key) }
    }

    fun logs(): List<String> {
        while (true) {
            try {
                // Service threads may add broadcasts while the list is copied; a
                // ConcurrentModificationException just means trying again.
                return shadowOf(RuntimeEnvironment.getApplication()).broadcastIntents.toList()
                    .filter { it.action == "UPDATE" }.mapNotNull { it.getStringExtra("LOG") }
            } catch (e: ConcurrentModificationException) {
            }
        }
    }

    fun await(timeoutMs: Long = 20000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // The main looper is idled on every pass so that broadcasts and notifications posted
            // there are delivered before the condition is checked; one last check runs after the
            // deadline.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return true
            Thread.sleep(50)
        }
        return condition()
    }

    fun awaitLog(text: String, timeoutMs: Long = 20000) = await(timeoutMs) { logs().any { it.contains(text) } }

    override fun close() {
        // Errors there are ignored, so builder state and the server still get cleaned up.
        controller?.let { runCatching { it.get().vpnSession?.c() } }
        ShadowVpnBuilder.reset()
        server.close()
    }
}
