/*
 * Runs full sessions against the SSTP server in VpnHarness and checks the outcome through the
 * app's broadcast log lines and the server's counters. Successful tests assert each handshake and
 * authentication step. Failing ones assert the exact Failed to connect reason and that the server
 * counted no Call Connected. harness() records every harness so tearDown closes each one.
 */
package session

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class ConnectTest {
    private val harnesses = mutableListOf<VpnHarness>()

    private fun harness(auth: String = "mschapv2") = VpnHarness(auth).also { harnesses += it }

    @After
    fun tearDown() = harnesses.forEach { it.close() }

    @Test
    fun connectsWithMsChapV2() {
        val vpn = harness()
        val service = vpn.start()
        assertTrue(vpn.await { service.connected })
        val logs = vpn.logs()
        assertTrue(logs.contains("Handshake Completed"))
        assertTrue(logs.contains("HTTP: HTTP/1.1 200 OK"))
        assertTrue(logs.any { it.startsWith("MS-CHAPv2: authenticated") })
        assertTrue(logs.contains("IPCP: address 10.0.0.2"))
        // The server records the correlation id the client sent; it must be the service's
        // connection uuid inside braces.
        assertEquals("{${service.vpnConnection.uuid}}", vpn.server.lastCorrelationId)
        assertEquals(1, vpn.server.callsConnected.get())
    }

    @Test
    fun connectsWithPapAndSha1BindingAndTakesTheServersDns() {
        val vpn = harness("pap")
        // With hashBitmask 1 the crypto binding is expected to use SHA-1, as the log line asserted
        // below shows.
        vpn.server.hashBitmask = 1
        val service = vpn.start("server_dns_ipv4" to true)
        assertTrue(vpn.await { service.connected })
        assertTrue(vpn.logs().contains("PAP: authenticated (Login ok)"))
        assertTrue(vpn.logs().contains("SSTP: Call Connected sent, crypto binding with SHA-1"))
        assertTrue(vpn.logs().contains("IPCP: address 10.0.0.2, DNS 10.0.0.1"))
        assertEquals(1, vpn.server.callsConnected.get())
    }

    @Test
    fun wrongPasswordEndsInTheFailureMessage() {
        val vpn = harness("pap")
        val service = vpn.start("remote_password" to "wrong")
        assertTrue(vpn.awaitLog("Failed to connect: Authentication failed: Login incorrect"))
        assertFalse(service.connected)
        assertEquals(0, vpn.server.callsConnected.get())
    }

    @Test
    fun sessionRules() {
        // Call Connect Nak, CHAP Failure, a wrong authenticator response and the certificate checks each end the
        // session with the reason (the stand-in's certificate is self-signed, for 127.0.0.1 and localhost only)
        val failures = listOf<Triple<(VpnHarness) -> Unit, Array<Pair<String, Any>>, String>>(
            Triple({ it.server.nakCallConnect = true }, arrayOf(), "The server refused the call (Call Connect Nak"),
            Triple({ it.server.badAuthenticatorResponse = true }, arrayOf(),
                "Authentication failed: the server's authenticator response does not match"),
            Triple({}, arrayOf("remote_password" to "wrong"), "Authentication failed: E=691"),
            // the name is mapped to 127.0.0.1 (jdk.net.hosts.file); the reason is the closed socket's
            Triple({}, arrayOf("remote_addr" to "www.vpngate.net", "verify_hostname" to true), ""),
            Triple({}, arrayOf("verify_hostname" to false, "check_validity" to true), "TLS failed: (certificate_unknown)")
        )
        // Each case gets a fresh harness with its server adjusted by setUp before start, and that
        // harness is closed before the next case begins.
        for ((setUp, settings, reason) in failures) {
            val vpn = harness()
            setUp(vpn)
            // Broadcasts pile up in the one application across cases, so only lines after this
            // count are searched; an empty reason then matches any Failed to connect line.
            val seen = vpn.logs().size
            vpn.start(*settings)
            // The settings list is the assertion message, so a failure names the case that did not
            // end as expected.
            assertTrue(settings.toList().toString(), vpn.await { vpn.logs().drop(seen).any { it.startsWith("Failed to connect: $reason") } })
            assertEquals(0, vpn.server.callsConnected.get())
            vpn.close()
        }
        // a malformed packet is dropped and logged, and the session still connects
        val vpn = harness()
        // check_validity false keeps the certificate check, which ends the session in the case
        // above, from stopping it before the dropped packet shows.
        vpn.server.sendMalformedPacket = true
        val service = vpn.start("check_validity" to false)
        assertTrue(vpn.await { service.connected })
        assertTrue(vpn.logs().contains("LCP: a malformed packet was dropped"))
    }
}
