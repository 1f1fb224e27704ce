/*
 * Checks what a connected session does with its interface. An ICMP echo written on the network
 * side of the socket pair must come back as a reply. The builder must receive addresses, routes,
 * DNS servers and app rules from the config. LCP echo must keep being answered. Each test starts
 * the one VpnHarness of its test instance, and tearDown closes it. Builder state is read from
 * ShadowVpnBuilder's companion lists, and routed() decides whether any recorded route covers an
 * address.
 */
package session

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.math.BigInteger
import java.net.InetAddress
import java.nio.ByteBuffer

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowVpnBuilder::class])
class TunnelTest {
    private val vpn = VpnHarness()

    @After
    fun tearDown() = vpn.close()

    @Test
    fun icmpEchoComesBackThroughTheInterfaceAndTheNotificationShowsTheBytes() {
        val service = vpn.start("traffic_statistics" to true)
        assertTrue(vpn.await { service.connected })
        val peer = ShadowVpnBuilder.peer!!
        peer.write(ByteBuffer.wrap(echoRequest()))

        // Non-blocking, so each await pass reads only what has arrived and returns; the loop ends
        // once all 84 bytes of reply are filled.
        peer.configureBlocking(false)
        val reply = ByteBuffer.allocate(84)
        assertTrue(vpn.await(10000) { peer.read(reply); !reply.hasRemaining() })
        val bytes = reply.array()
        // Byte 20 is the first after the 20-byte IPv4 header, the ICMP type, which is 0 for an
        // echo reply.
        assertEquals(0, bytes[20].toInt()) // ICMP echo reply
        assertEquals("10.0.0.1", InetAddress.getByAddress(bytes.copyOfRange(12, 16)).hostAddress)
        assertEquals("10.0.0.2", InetAddress.getByAddress(bytes.copyOfRange(16, 20)).hostAddress)
        assertEquals(1, vpn.server.ipPacketsReceived.get())

        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        fun lines() = shadowOf(manager).getNotification(1)?.extras
            ?.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)?.map { it.toString() } ?: emptyList()
        // 84 bytes each way: the request sent and the reply received.
        assertTrue(vpn.await { lines().contains("Layer 2: ↑ 84 B ↓ 84 B") })
        assertTrue(lines().any { it.startsWith("Traffic: ↓ ") })
    }

    @Test
    fun builderGetsAddressRoutesAndAppRulesFromTheConfig() {
        val service = vpn.start(
            "custom_ipv4_route" to true, "include_ipv4" to "0.0.0.0/0", "exclude_ipv4" to "8.8.4.0/24",
            "allow_ipv4_lan" to true,
            "deny" to JSONArray().put("package:com.example.denied").put("package:com.example.both"),
            "allow" to JSONArray().put("package:com.example.both")
        )
        assertTrue(vpn.await { service.connected })
        assertEquals(listOf("10.0.0.2/32"), ShadowVpnBuilder.addresses)
        assertEquals(1500, ShadowVpnBuilder.mtu)
        assertFalse(ShadowVpnBuilder.metered)
        // No DNS is set in this config, so these two are what the session hands the builder by
        // default.
        assertEquals(listOf("8.8.8.8", "8.8.4.4"), ShadowVpnBuilder.dns)
        for (address in listOf("8.8.8.8", "1.1.1.1", "172.32.0.1")) assertTrue(address, routed(address))
        for (address in listOf("8.8.4.4", "192.168.1.1", "10.1.2.3", "172.16.5.5")) assertFalse(address, routed(address))
        // A package listed in both deny and allow ends up only as disallowed, and nothing is
        // allowed.
        assertEquals(listOf("com.example.denied"), ShadowVpnBuilder.disallowed)
        assertEquals(emptyList<String>(), ShadowVpnBuilder.allowed)
    }

    @Test
    fun builderTakesCustomDnsAndIpv6() {
        val service = vpn.start(
            "dns_ipv4" to "9.9.9.9 1.0.0.1", "ipv6" to true, "dns_ipv6" to "2620:fe::fe",
            "deny" to JSONArray(), "allow" to JSONArray().put("package:com.example.only")
        )
        assertTrue(vpn.await { service.connected })
        assertEquals(listOf("9.9.9.9", "1.0.0.1", InetAddress.getByName("2620:fe::fe").hostAddress), ShadowVpnBuilder.dns)
        assertTrue(ShadowVpnBuilder.addresses.any { it.startsWith("fe80:") && it.endsWith("/64") })
        assertTrue(routed("2001:db8::1"))
        assertEquals(listOf("com.example.only"), ShadowVpnBuilder.allowed)
    }

    @Test
    fun sessionKeepsAnsweringLcpEcho() {
        vpn.server.lcpEchoMillis = 100
        val service = vpn.start()
        assertTrue(vpn.await { service.connected })
        val before = vpn.server.echoRepliesReceived.get()
        // With echoes every 100 ms, five new replies show the session still answers well after
        // connecting.
        assertTrue(vpn.await { vpn.server.echoRepliesReceived.get() >= before + 5 })
        assertTrue(service.connected)
    }

    private fun routed(address: String): Boolean {
        val target = BigInteger(1, InetAddress.getByName(address).address)
        return ShadowVpnBuilder.routes.any { route ->
            val bytes = InetAddress.getByName(route.substringBefore('/')).address
            val bits = bytes.size * 8
            val prefix = route.substringAfter('/').toInt()
            bytes.size == InetAddress.getByName(address).address.size &&
                BigInteger(1, bytes).shiftRight(bits - prefix) == target.shiftRight(bits - prefix)
        }
    }

    /** An 84-byte ICMP echo request from the tunnel address to the server. */
    private fun echoRequest(): ByteArray {
        val packet = ByteBuffer.allocate(84)
        packet.put(0x45).put(0).putShort(84).putShort(1).putShort(0).put(64).put(1).putShort(0)
        packet.put(byteArrayOf(10, 0, 0, 2)).put(byteArrayOf(10, 0, 0, 1))
        packet.put(8).put(0).putShort(0).putShort(7).putShort(1)
        val bytes = packet.array()
        // The ICMP checksum covers bytes 20 to 83 and goes at 22; the header checksum covers bytes
        // 0 to 19 and goes at 10. Each field is still zero when its own sum is taken.
        checksum(bytes, 20, 64, 22)
        checksum(bytes, 0, 20, 10)
        return bytes
    }

    private fun checksum(bytes: ByteArray, offset: Int, length: Int, at: Int) {
        var sum = 0
        // Sums big-endian 16-bit words, so the length must be even.
        for (i in offset until offset + length step 2) sum += ((bytes[i].toInt() and 0xff) shl 8) or (bytes[i + 1].toInt() and 0xff)
        // Folds carries back into the low 16 bits, so 0x1FFFE becomes 0xFFFF; the inverted sum is
        // then written high byte first.
        while (sum shr 16 != 0) sum = (sum and 0xffff) + (sum shr 16)
        bytes[at] = (sum.inv() shr 8).toByte()
        bytes[at + 1] = sum.inv().toByte()
    }
}
