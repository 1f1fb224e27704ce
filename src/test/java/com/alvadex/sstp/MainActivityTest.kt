/*
 * Drives MainActivity through ScreenHost. The tests open the screen, show log lines broadcast as
 * UPDATE intents, and connect and disconnect against the loopback SSTP server. They also import
 * .sstp profiles that arrive through VIEW and SEND intents. Each test gets its own ScreenHost, and
 * tearDown closes the host's server and VPN session. The VPN builder shadow and JDK TLS let a
 * whole session run inside the JVM.
 */
package com.alvadex.sstp

import android.content.Intent
import android.net.Uri
import app.vpn.util.VpnUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import session.ShadowVpnBuilder
import java.io.File
import java.nio.file.Files

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
@ConscryptMode(ConscryptMode.Mode.OFF) // the stand-in server's JDK TLS does not start with Conscrypt first
class MainActivityTest {
    private val host = ScreenHost()
    private val filesDir get() = RuntimeEnvironment.getApplication().filesDir

    @After
    fun tearDown() = host.close()

    @Test
    fun opensWithTheStateAndShowsTheServicesLog() {
        host.open()
        assertTrue(host.texts().containsAll(listOf("Disconnected", "Connect", "VPN Access", "Buy pro")))
        // The screen takes the LOG extra of an UPDATE broadcast and appends it, with a newline, to
        // its log view, which is the last TextView.
        RuntimeEnvironment.getApplication().sendBroadcast(Intent("UPDATE").putExtra("LOG", "Client is initialized."))
        host.idle()
        assertEquals("Client is initialized.\n", host.log())
    }

    @Test
    fun connectsAndDisconnectsFromTheScreen() {
        // A saved profile is a .sstp file in filesDir; config_name picks loopback.sstp as the
        // profile the next connect uses.
        File(filesDir, "loopback.sstp").writeText(host.config().toString())
        VpnUtils.putPrefValue("loopback", "config_name")
        host.open()
        host.click("Connect")
        assertTrue(host.await { host.log().contains("Connected to 127.0.0.1.") })
        assertTrue(host.texts().containsAll(listOf("Connected", "Disconnect")))
        // Exactly one session reached the server's connected stage.
        assertEquals(1, host.server.callsConnected.get())

        host.click("Disconnect")
        assertTrue(host.await { host.log().contains("Disconnected.") })
        assertTrue(host.texts().containsAll(listOf("Disconnected", "Connect")))
        // The server must see the session close within 5 s.
        assertTrue(host.server.await("connection closed", 5000))
    }

    @Test
    fun aViewedConfigIsImportedSelectedAndUsedByTheNextConnect() {
        // loopback.sstp gets only the defaults, so the connect at the end has to use the imported
        // profile to reach the server.
        File(filesDir, "loopback.sstp").writeText(VpnUtils.defaultConfig().toString())
        // Importing must turn config back to true, so it starts out false.
        VpnUtils.putPrefValue(false, "config")
        val shared = Files.createTempDirectory("mail").resolve("office.sstp").toFile()
        shared.writeText(host.config().toString(2)) // several lines
        host.open(Intent(Intent.ACTION_VIEW, Uri.fromFile(shared)))

        assertEquals("office", VpnUtils.getPrefValue("", "config_name"))
        assertEquals(true, VpnUtils.getPrefValue(false, "config"))
        // config_index is the position of office.sstp in the filtered filesDir listing, so the
        // expected value is computed the same way instead of assuming an order.
        val listed = filesDir.listFiles(app.main.SstpFileFilter(3))!!.map { it.name }
        assertEquals(listed.indexOf("office.sstp"), VpnUtils.getPrefValue(-1, "config_index"))
        assertTrue(host.texts().containsAll(listOf("loopback", "office")))

        host.click("Connect")
        assertTrue(host.await { host.log().contains("Connected to 127.0.0.1.") })
    }

    @Test
    fun aSecondSharedConfigOfTheSameNameGetsANumber() {
        // A content Uri, so the bytes come from the content resolver rather than from a file.
        val uri = Uri.parse("content://mail/attachments/home.sstp")
        val activity = host.open()
        for (i in 1..2) {
            // A registered stream is read once, so a new one is registered before each SEND.
            shadowOf(activity.contentResolver).registerInputStream(uri, host.config().toString().byteInputStream())
            // newIntent hands the share to the activity that is already open, as a second share
            // reaches a running screen.
            host.controller.newIntent(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri))
        }
        // The first import keeps home.sstp; the second one of the same name becomes "home (1)" and
        // is the selected profile.
        assertTrue(File(filesDir, "home.sstp").exists())
        assertEquals("home (1)", VpnUtils.getPrefValue("", "config_name"))
        assertTrue(host.texts().containsAll(listOf("home", "home (1)", "Imported home (1).sstp")))
    }
}
