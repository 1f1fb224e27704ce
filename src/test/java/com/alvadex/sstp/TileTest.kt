/*
 * Tests MainTileService, the Quick Settings tile, bound with the extras the system puts in its
 * bind intent. The tile's state and label follow the start pref. A click either sends CONNECT or
 * DISCONNECT to MainVpnService and flips start, or, when a connect can't go ahead, opens
 * MainActivity with a long toast giving the reason and starts no service. VpnHarness supplies the
 * loopback SSTP server and config. ShadowVpnService.setPrepareResult decides preparation: a null
 * result means the VPN is prepared, and an intent means consent is still needed.
 */
package com.alvadex.sstp

import android.app.PendingIntent
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Looper
import android.service.quicksettings.IQSService
import android.service.quicksettings.Tile
import android.widget.Toast
import app.vpn.util.VpnUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import session.ShadowVpnBuilder
import session.VpnHarness
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS for the stand-in server
class TileTest {
    private val app = RuntimeEnvironment.getApplication()
    private val vpn = VpnHarness()
    // the system's Quick Settings host, handed to the tile in the bind intent as the system does
    private val host = object : IQSService.Default() {
        // The tile opens the app through this host; sending the PendingIntent records the activity
        // start for the test to read.
        override fun startActivity(token: IBinder?, intent: PendingIntent) = intent.send()
    }
    /**
     * "service" carries the host as a binder under the IQSService descriptor and "token" carries a
     * fresh Binder, the two extras TileService reads from its bind intent.
     */
    private val bind = Intent().putExtra("service", Binder().apply { attachInterface(host, IQSService.Stub.DESCRIPTOR) })
        .putExtra("token", Binder())
    /**
     * bind() runs onBind, so the tile has its host before any callback.
     */
    private val tileService = Robolectric.buildService(MainTileService::class.java, bind).create().bind().get()
    private val tile: Tile get() = tileService.qsTile // ShadowTileService holds it

    @After
    fun tearDown() = vpn.close()

    private fun shows(state: Int, label: String) {
        assertEquals(state, tile.state)
        assertEquals(label, tile.label)
    }

    @Test
    fun addedAndListeningShowTheStateAndTheReceiverFollowsShutdown() {
        tileService.onTileAdded()
        shows(Tile.STATE_INACTIVE, "Connect")
        // Setting start alone, with no service running, is enough for ACTIVE and Disconnect on the
        // next onStartListening.
        VpnUtils.putPrefValue(true, "start")
        tileService.onStartListening()
        shows(Tile.STATE_ACTIVE, "Disconnect")
        // the receiver the tile registers takes the system's shutdown broadcast and clears `start`
        app.sendBroadcast(Intent(Intent.ACTION_SHUTDOWN))
        // Idling the main looper delivers the broadcast to the receiver.
        shadowOf(Looper.getMainLooper()).idle()
        tileService.onStartListening()
        shows(Tile.STATE_INACTIVE, "Connect")
    }

    @Test
    fun clicksConnectToTheServerAndDisconnect() {
        vpn.configure()
        // A null prepare result makes the VPN count as prepared, so the click may connect.
        ShadowVpnService.setPrepareResult(null)
        tileService.onTileAdded()
        tileService.onClick()
        shows(Tile.STATE_ACTIVE, "Disconnect")
        assertTrue(VpnUtils.getPrefValue(false, "start") as Boolean)
        val connect = shadowOf(app).nextStartedService
        assertEquals("CONNECT", connect.action)
        // The recorded CONNECT intent is started by hand, as the system would start the service.
        val controller = Robolectric.buildService(MainVpnService::class.java, connect).create().startCommand(0, 1)
        val service = controller.get()
        assertTrue(vpn.await { service.connected })
        assertEquals(1, vpn.server.callsConnected.get())

        // another VPN app took the consent meanwhile: the tap still disconnects
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        tileService.onClick()
        shows(Tile.STATE_INACTIVE, "Connect")
        // start is cleared even though the VPN is no longer prepared.
        assertFalse(VpnUtils.getPrefValue(true, "start") as Boolean)
        val disconnect = shadowOf(app).nextStartedService
        assertEquals("DISCONNECT", disconnect.action)
        // Start id 2 for the service's second command.
        service.onStartCommand(disconnect, 0, 2)
        assertTrue(vpn.server.await("connection closed", 5000))
        assertFalse(service.connected)
    }

    @Test
    fun refusalsOpenTheAppWithTheReason() {
        // each refusal: (set up, message)
        val refusals = listOf<Pair<() -> Unit, String>>(
            {
                // Fills the three remote keys, so that preparation is the only thing missing.
                mapOf("remote_addr" to "127.0.0.1", "remote_username" to "alice", "remote_password" to "secret")
                    .forEach { (key, value) -> VpnUtils.setConfigValue(value, key) }
                ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
            } to "VPN is not prepared!",
            { ShadowVpnService.setPrepareResult(null); VpnUtils.setConfigValue("", "remote_addr") } to
                "Some values in config is empty!",
            { VpnUtils.putPrefValue(false, "config"); File(app.getDir("data", 0), "csv").delete(); Unit } to
                "VPN Gate config is not downloaded!",
            // no saved profile at the chosen index
            { VpnUtils.putPrefValue(true, "config"); VpnUtils.putPrefValue(1, "config_index"); Unit } to
                "Some values in config is empty!"
        )
        // The cases run in order, and each one relies on state left by the one before: prepare
        // stays null after the second case, and remote_addr stays empty.
        for ((setUp, message) in refusals) {
            setUp()
            tileService.onTileAdded()
            tileService.onClick()
            shows(Tile.STATE_INACTIVE, "Connect")
            // nextStartedActivity takes the activity off the queue, so each case checks only its
            // own.
            assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
            assertEquals(message, ShadowToast.getTextOfLatestToast())
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
            // peek leaves the queue as it is; after a refusal no service start may be pending.
            assertEquals(null, shadowOf(app).peekNextStartedService())
        }
    }
}
