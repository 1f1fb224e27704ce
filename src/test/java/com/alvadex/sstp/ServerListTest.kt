/*
 * Tests the screen's two server-list sources against local sites on ports 80 (plain HTTP) and 443
 * (HTTPS), plus a loopback SSTP server. The real host names must resolve to loopback through the
 * hosts file given to the JVM. The default HTTPS socket factory is swapped for one that trusts the
 * local site, then restored in tearDown. The tests check the list files saved in the app's data
 * directory and the rows the screen shows. They also check the ip and port prefs set when a row is
 * picked, and that a failed fetch leaves a saved list untouched.
 */
package com.alvadex.sstp

import android.content.Intent
import android.widget.EditText
import app.vpn.util.VpnUtils
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import session.ShadowVpnBuilder
import sites.SiteServer
import sstpserver.SstpServer
import java.io.File
import java.io.ObjectInputStream
import java.net.InetAddress
import javax.net.ssl.HttpsURLConnection

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS for the stand-in servers
class ServerListTest {
    private val host = ScreenHost()
    private val vpnGate = SiteServer(80, false)
    private val ipspeed = SiteServer(443, true)
    /**
     * The JVM-wide default, kept so tearDown can put it back.
     */
    private val defaultTls = HttpsURLConnection.getDefaultSSLSocketFactory()
    /**
     * The app's private data directory, where the lists are saved.
     */
    private val data get() = RuntimeEnvironment.getApplication().getDir("data", 0)

    @Before
    fun sitesAreOnThisMachine() {
        // no run may reach the real sites: the names must come from the hosts file given on the command line
        assertTrue("run with -Djdk.net.hosts.file=src/test/resources/sites/hosts", System.getProperty("jdk.net.hosts.file") != null)
        // Fails before any request is made if the hosts file did not map both names to loopback.
        assertTrue(InetAddress.getByName("www.vpngate.net").isLoopbackAddress && InetAddress.getByName("ipspeed.info").isLoopbackAddress)
        HttpsURLConnection.setDefaultSSLSocketFactory(SiteServer.clientTls.socketFactory)
    }

    @After
    fun tearDown() {
        HttpsURLConnection.setDefaultSSLSocketFactory(defaultTls)
        listOf(host, vpnGate, ipspeed).forEach { it.close() }
    }

    @Test
    fun vpnGateListIsSavedShownAndItsChosenServerConnects() {
        val sstp = SstpServer("vpn", "vpn").apply { start(0) }
        // Only the middle row points at the SSTP server; the others need no listener, because only
        // the chosen row is connected to.
        vpnGate.body = SiteServer.vpnGateCsv("127.0.0.2" to 1194, "127.0.0.1" to sstp.port(), "127.0.0.3" to 443)
        host.open()
        host.click("Server lists: reload VPN Gate")
        val chosen = "VPN Gate 127.0.0.1:${sstp.port()} JP 11 ms"
        assertTrue(host.await { chosen in host.texts() && "VPN Gate 127.0.0.3:443 JP 12 ms" in host.texts() })
        // Exactly one plain HTTP/1.0 request for the list path.
        assertEquals("GET /api/iphone/ HTTP/1.0", vpnGate.requests.single())

        @Suppress("UNCHECKED_CAST")
        val saved = ObjectInputStream(File(data, "csv").inputStream()).use { it.readObject() } as Map<String, Map<String, String>>
        assertEquals(listOf("127.0.0.2", "127.0.0.1", "127.0.0.3"), saved.values.map { it["IP"] })
        // After a reload, the ip and port prefs hold the first row.
        assertEquals("127.0.0.2" to 1194, VpnUtils.getPrefValue("", "ip") to VpnUtils.getPrefValue(0, "port"))

        // Picking a row makes the list the source, so config turns false.
        host.click(chosen)
        assertEquals(false, VpnUtils.getPrefValue(true, "config"))
        host.click("Connect")
        assertTrue(host.await { host.log().contains("Connected to 127.0.0.1.") })
        assertEquals(1, sstp.callsConnected.get())
        sstp.close()
    }

    @Test
    fun ipspeedPageKeepsTheRowsWithAPingAndATime() {
        ipspeed.body = SiteServer.page("ipspeed.html")
        val activity = host.open()
        // The page field, found by its tag, sets the page number sent in the query.
        activity.window.decorView.findViewWithTag<EditText>("page").setText("2")
        host.click("Server lists: reload ipspeed")
        assertTrue(host.await { "ipspeed sstp4.example.net:995 41 ms 11:58" in host.texts() })
        // The page number 2 reaches the query string.
        assertTrue(ipspeed.requests.single().startsWith("GET /freevpn_sstp.php?language=en&page=2 "))
        val rows = JSONObject(File(data, "servers2.json").readText())
        // Only rows with both a ping and a time are kept, saved per page as servers2.json with
        // string indexes as keys.
        assertEquals("""{"0":["sstp1.example.net","443","23 ms","12:05"],"1":["sstp4.example.net","995","41 ms","11:58"]}""", rows.toString())

        host.click("ipspeed sstp4.example.net:995 41 ms 11:58")
        // The port string "995" from the row becomes the int pref.
        assertEquals("sstp4.example.net" to 995, VpnUtils.getPrefValue("", "ip") to VpnUtils.getPrefValue(0, "port"))
    }

    @Test
    fun aFailedFetchChangesNothing() {
        val activity = host.open()
        // A saved page-1 list that the failed fetch must keep.
        File(data, "servers1.json").writeText("""{"0":["sstp9.example.net","443","9 ms","09:00"]}""")
        // Closed, so the fetch cannot connect.
        ipspeed.close() // no server
        // The receiver is run directly with the reload intent, url 1 and page 1 as a Byte; the
        // only check is that servers1.json is unchanged.
        MainReceiver().apply {
            lastContext = activity
            lastIntent = Intent("UPDATE").putExtra("reload_servers", true).putExtra("url", 1).putExtra("page", 1.toByte())
        }.run()

        assertEquals("""{"0":["sstp9.example.net","443","9 ms","09:00"]}""", File(data, "servers1.json").readText())
    }
}
