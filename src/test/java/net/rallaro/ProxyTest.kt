/*
 * Runs the VPN session through tinyproxy and danted started as real processes on loopback, and
 * judges success by the proxy's own log and the app's broadcast log lines. Each test first calls
 * proxy(), which writes a temporary config with a free port, launches the program and waits until
 * that port accepts connections. It then starts a harness whose settings point at that port.
 * Started harnesses and processes are kept in two lists so tearDown stops every one after each
 * test, whether it passed or not.
 */
package net.rallaro

import android.util.Base64
import app.vpn.util.VpnUtils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import session.ShadowVpnBuilder
import session.VpnHarness
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit

/** The session through Debian's tinyproxy (HTTP CONNECT) and danted (SOCKS4/5), each started on loopback here. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's own TLS for both ends, as in session.ConnectTest
class ProxyTest {
    private val harnesses = mutableListOf<VpnHarness>()
    private val proxies = mutableListOf<Process>()

    private fun harness() = VpnHarness().also { harnesses += it }

    @After
    fun tearDown() {
        harnesses.forEach { it.close() }
        for (proxy in proxies) {
            // The descendant list is taken before destroy, because once the parent has exited its
            // children are no longer reached through it; they are stopped after the parent.
            val children = proxy.descendants().toList()
            proxy.destroy()
            // A normal stop gets five seconds before the process is killed outright.
            if (!proxy.waitFor(5, TimeUnit.SECONDS)) proxy.destroyForcibly()
            children.forEach { it.destroy() }
        }
    }

    /** Starts [command] with the config resource [name] (its port filled in, lines starting with [drop] left out). */
    private fun proxy(name: String, vararg command: String, drop: String = "\u0000"): Pair<Int, File> {
        // Binding port 0 makes the system pick a free loopback port; the socket is closed at once
        // so the proxy can bind that number itself.
        val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        val conf = File.createTempFile("proxy", ".conf").apply { deleteOnExit() }
        // Every @PORT@ in the resource becomes the chosen port, and lines starting with drop are
        // removed; with the default drop, a NUL character, only lines beginning with NUL go.
        conf.writeText(javaClass.getResource("/proxy/$name")!!.readText().replace("@PORT@", "$port")
            .lines().filterNot { it.startsWith(drop) }.joinToString("\n"))
        val log = File.createTempFile("proxy", ".log").apply { deleteOnExit() }
        proxies += ProcessBuilder(*command, conf.path).redirectErrorStream(true).redirectOutput(log).start()
        // Tries a connect every 100 ms for up to 10 seconds; if the port never opens, check fails
        // with the proxy's log as its message.
        val end = System.currentTimeMillis() + 10000
        while (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            check(System.currentTimeMillis() < end) { "$name: " + log.readText() }
            Thread.sleep(100)
        }
        return port to log
    }

    private fun tinyproxy(drop: String = "\u0000") = proxy("tinyproxy.conf", "/usr/bin/tinyproxy", "-d", "-c", drop = drop)

    /**
     * Passes the value through VpnUtils.cryptData with 'e' and then Base64 without line breaks,
     * the form the settings take when show_http is false.
     */
    private fun encrypted(value: String) = Base64.encodeToString(VpnUtils.cryptData(value.toByteArray(), 'e'), Base64.NO_WRAP)

    @Test
    fun connectsThroughTinyproxyWithBasicAuth() {
        val (port, log) = tinyproxy()
        val vpn = harness()
        // stored encrypted (show_http false), read plain
        val service = vpn.start("proxy_type" to 1, "show_http" to false, "http_addr" to encrypted("127.0.0.1"),
            "http_port" to port, "proxy_authorization" to true, "http_username" to encrypted("alice"),
            "http_password" to encrypted("proxypass"))
        assertTrue(vpn.await { service.connected })
        assertTrue(log.readText().contains("): CONNECT 127.0.0.1:${vpn.server.port()} HTTP/1.1"))
        assertTrue(vpn.logs().contains("Connecting through the HTTP proxy..."))
    }

    @Test
    fun wrongProxyPasswordEndsInTheProxysFailure() {
        val (port, _) = tinyproxy()
        val vpn = harness()
        val service = vpn.start("proxy_type" to 1, "http_addr" to "127.0.0.1", "http_port" to port,
            "proxy_authorization" to true, "http_username" to "alice", "http_password" to "wrong")
        assertTrue(vpn.awaitLog("Failed to connect: Connection failed: HTTP proxy: HTTP/1.0 401 Unauthorized"))
        assertFalse(service.connected)
        // The 401 ends the session at the proxy, so the server never accepted a connection.
        assertEquals(0, vpn.server.connectionsAccepted.get())
    }

    @Test
    fun connectsThroughDanteWithSocks5AndSocks4() {
        val (port, log) = proxy("danted.conf", "/usr/sbin/danted", "-f")
        // danted's rule 2 passes SOCKS5, rule 1 SOCKS4
        for ((socksType, rule) in listOf(1 to "pass(2)", 0 to "pass(1)")) {
            // Each round gets its own harness and closes it, so the second round starts with a
            // fresh server and fresh builder state; danted's log is shared by both rounds, so the
            // line must also name this round's server port.
            val vpn = harness()
            val service = vpn.start("proxy_type" to 2, "socks_addr" to "127.0.0.1", "socks_port" to port,
                "socks_type" to socksType)
            assertTrue(vpn.await { service.connected })
            assertTrue(vpn.await {
                log.readLines().any { it.contains("$rule: tcp/connect [: ") && it.endsWith(" 127.0.0.1.${vpn.server.port()}") }
            })
            vpn.close()
        }
    }

    @Test
    fun customPayloadReachesTheProxyExpanded() {
        // Lines starting with BasicAuth are left out of tinyproxy's config, so the proxy asks for
        // no credentials and none are set.
        val (port, log) = tinyproxy(drop = "BasicAuth")
        val vpn = harness()
        val service = vpn.start("custom_payload" to true, "payload" to "[request_line]", "http_addr" to "127.0.0.1",
            "http_port" to port)
        assertTrue(vpn.await { service.connected })
        assertTrue(vpn.logs().contains("Payload: HTTP/1.0 200 Connection established"))
        assertTrue(log.readText().contains("CONNECT 127.0.0.1:${vpn.server.port()} HTTP/1.1"))
    }
}
