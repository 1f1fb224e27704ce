package com.google.android.gms.internal.ads

import android.content.pm.PackageManager
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import app.net.BuilderCompat
import app.net.MediaDataStream
import app.vpn.config.VpnConfig
import app.vpn.util.VpnUtils
import kotlinx.coroutines.runInterruptible
import net.ip.range.IpRange
import net.ip.range.IpRangeSet
import session.SessionFailure
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.net.InetAddress
import java.nio.ByteBuffer
import java.nio.channels.FileChannel

/**
 * The VPN interface terminal: builds the interface from the negotiated addresses and the config, then carries IP
 * packets between it and PPP.
 */
class Hd(
    @JvmField val j: Any,
    private val stream: MediaDataStream,
    private val ipv4: Boolean,
    private val ipv6: Boolean
) {
    /**
     * Every use casts j, so a j that is not a VpnConfig fails with ClassCastException on first
     * access.
     */
    private val config: VpnConfig get() = j as VpnConfig

    @Volatile
    private var fd: ParcelFileDescriptor? = null

    @Volatile
    private var input: FileChannel? = null

    @Volatile
    private var output: FileChannel? = null

    /**
     * writePacket may be called while another write is in progress; the lock keeps each packet's
     * bytes contiguous on the interface.
     */
    private val outputLock = Any()

    /** Builds and establishes the interface; returns its descriptor. */
    suspend fun c(): Any? {
        val config = config
        val service = config.vpnService
        val builder = service.Builder()
        builder.setSession(config.remoteAddress)
        builder.setMtu(config.mtu)
        // A host address (/32); what is reached through the interface comes from addRoutes.
        if (ipv4) builder.addAddress(InetAddress.getByAddress(config.scratchA), 32)
        // The fe80::/64 link-local address built from the negotiated 8-byte interface identifier.
        if (ipv6) builder.addAddress(InetAddress.getByAddress(linkLocal(config.scratchB)), 64)

        if (config.customDns) {
            if (ipv4) addDns(builder, VpnUtils.getConfigValue("8.8.8.8 8.8.4.4", "dns_ipv4") as String)
            if (ipv6) addDns(builder, VpnUtils.getConfigValue("2620:fe::fe 2620:fe::9", "dns_ipv6") as String)
        }
        // The server's DNS address is added only once IPCP has filled scratchC with a non-zero
        // address.
        if (ipv4 && config.serverDnsIpv4 && config.scratchC.any { it.toInt() != 0 }) {
            builder.addDnsServer(InetAddress.getByAddress(config.scratchC))
        }

        if (ipv4) addRoutes(builder, true)
        if (ipv6) addRoutes(builder, false)
        addApplications(builder)

        // setUnmetered and setBlocking exist from API 29; with blocking on, a read waits for a
        // packet instead of returning 0.
        if (Build.VERSION.SDK_INT >= 29) {
            BuilderCompat.setUnmetered(builder)
            builder.setBlocking(true)
        }
        // establish() returns null when the app is not prepared for VPN; retrying cannot help, so
        // no reconnect.
        val descriptor = builder.establish()
            ?: throw SessionFailure("The VPN interface could not be established (VPN permission is not given)", false)
        fd = descriptor
        // Both channels and fd share one descriptor; close() releases all three.
        input = FileInputStream(descriptor.fileDescriptor).channel
        output = FileOutputStream(descriptor.fileDescriptor).channel
        config.logger?.log("VPN interface established")
        return descriptor
    }

    private fun addDns(builder: VpnService.Builder, servers: String) {
        // Repeated spaces give blank entries, which are skipped; an unparsable server is logged
        // and skipped so the interface still comes up.
        for (server in servers.split(" ").filter { it.isNotBlank() }) {
            try {
                builder.addDnsServer(InetAddress.getByName(server.trim()))
            } catch (e: Exception) {
                config.logger?.log("DNS server '$server' ignored: ${e.message}")
            }
        }
    }

    /** The config's routes: included ranges minus excluded ones (and the LAN when allowed), summarized. */
    private fun addRoutes(builder: VpnService.Builder, v4: Boolean) {
        // Selects the keys, e.g. "custom_ipv4_route" or "include_ipv6".
        val family = if (v4) "ipv4" else "ipv6"
        val custom = VpnUtils.getConfigValue(false, "custom_${family}_route") as Boolean
        val lan = VpnUtils.getConfigValue(false, "allow_${family}_lan") as Boolean
        val ranges = IpRangeSet()
        if (custom) {
            addRanges(ranges, VpnUtils.getConfigValue("", "include_$family") as String, true, v4)
            addRanges(ranges, VpnUtils.getConfigValue("", "exclude_$family") as String, false, v4)
        } else {
            // Without custom routes, the whole address family goes through the VPN.
            addRanges(ranges, if (v4) "0.0.0.0/0" else "::/0", true, v4)
        }
        if (lan) {
            // The private and link-local ranges are excluded so local traffic bypasses the VPN.
            addRanges(ranges, if (v4) "10.0.0.0/8 172.16.0.0/12 192.168.0.0/16 169.254.0.0/16" else "fc00::/7 fe80::/10", false, v4)
        }
        for (range in ranges.summarize()) {
            range as IpRange
            val bytes = range.getStart().toByteArray().takeLast(if (v4) 4 else 16).toByteArray()
            val address = ByteArray((if (v4) 4 else 16) - bytes.size) + bytes
            builder.addRoute(InetAddress.getByAddress(address), range.prefixLength)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun addRanges(ranges: IpRangeSet, text: String, allowed: Boolean, v4: Boolean) {
        for (entry in text.split(" ").filter { it.isNotBlank() }) {
            try {
                val address = InetAddress.getByName(entry.substringBefore('/').trim())
                // An entry of the other family is skipped without a log.
                if ((address.address.size == 4) != v4) continue
                val bits = if (v4) 32 else 128
                // An entry without "/prefix" is one host: /32 or /128.
                val prefix = entry.substringAfter('/', "$bits").trim().toInt()
                // An out-of-range prefix throws and is logged by the catch below.
                require(prefix in 0..bits)
                // The stored range begins at the first range's start, not at the entered address.
                val start = IpRange(BigInteger(1, address.address), prefix, allowed, v4).getStart()
                (ranges.ranges as java.util.TreeSet<IpRange>).add(IpRange(start, prefix, allowed, v4))
            } catch (e: Exception) {
                config.logger?.log("Route '$entry' ignored: ${e.message}")
            }
        }
    }

    /**
     * Per-app rules from the config's "package:<name>" arrays: the denied apps (those not also allowed) bypass the
     * VPN; with none denied, only the allowed apps use it.
     */
    private fun addApplications(builder: VpnService.Builder) {
        fun names(key: String): List<String> {
            val array = VpnUtils.readConfigArray(key)
            // The "package:" prefix is optional; blank names are dropped.
            return (0 until array.length()).map { array.optString(it).removePrefix("package:") }.filter { it.isNotBlank() }
        }

        val allowed = names("allow")
        // An app in both lists counts as allowed.
        val denied = names("deny") - allowed.toSet()
        // The builder cannot mix allowed and disallowed apps, so only one kind is applied; with
        // both lists empty, every app uses the VPN.
        for (name in denied.ifEmpty { allowed }) {
            try {
                if (denied.isEmpty()) builder.addAllowedApplication(name) else builder.addDisallowedApplication(name)
            } catch (e: PackageManager.NameNotFoundException) {
                config.logger?.debug("VPN Access: $name is not installed")
            }
        }
    }

    /**
     * fe80:: followed by the identifier in bytes 8–15; an identifier longer than 8 bytes throws.
     */
    private fun linkLocal(identifier: ByteArray) = ByteArray(16).also {
        it[0] = 0xfe.toByte()
        it[1] = 0x80.toByte()
        identifier.copyInto(it, 8)
    }

    /** Interface to PPP: each IP packet read goes to the server in its own PPP frame. */
    suspend fun copyLoop() {
        val channel = input ?: return
        val buffer = ByteBuffer.allocate(65536)
        while (true) {
            // A read may return several packets or part of one; boundaries come from the IP length
            // fields.
            val read = runInterruptible { channel.read(buffer) }
            if (read < 0) throw SessionFailure("The VPN interface was closed")
            buffer.flip()
            // Six bytes cover both the IPv4 total length (bytes 2–3) and the IPv6 payload length
            // (bytes 4–5).
            while (buffer.remaining() >= 6) {
                val start = buffer.position()
                val length = when ((buffer.get(start).toInt() shr 4) and 0x0f) {
                    4 -> go.u16(buffer.array(), start + 2)
                    // The IPv6 payload length excludes the 40-byte fixed header: payload 1240
                    // gives a 1280-byte packet.
                    6 -> 40 + go.u16(buffer.array(), start + 4)
                    else -> -1
                }
                // Another IP version or an IPv4 length below the 20-byte header leaves no way to
                // find packet boundaries, so the rest of the buffer is discarded.
                if (length < 20) {
                    config.logger?.debug("VPN interface: an unknown packet was dropped")
                    buffer.position(buffer.limit())
                    break
                }
                // Incomplete packet: keep it and read more.
                if (buffer.remaining() < length) break
                sendPacket(buffer.array(), start, length)
                buffer.position(start + length)
            }
            // Moves the unconsumed tail to the front for the next read.
            buffer.compact()
            // A buffer full of one incomplete packet is discarded; otherwise the next read would
            // have no room.
            if (!buffer.hasRemaining()) buffer.clear()
        }
    }

    private fun sendPacket(bytes: ByteArray, offset: Int, length: Int) {
        // The SSTP length field has 12 bits and the frame adds 8 bytes, so an IP packet may be at
        // most 4087 bytes.
        if (length + 8 > 4095) {
            config.logger?.debug("VPN interface: a packet of $length bytes is too large for SSTP and was dropped")
            return
        }
        // The version nibble picks the PPP protocol: 0x0057 IPv6, 0x0021 IPv4.
        val protocol = if ((bytes[offset].toInt() shr 4) and 0x0f == 6) 0x0057 else 0x0021
        stream.send(go.pppFrame(protocol, bytes, offset, length))
        val service = config.vpnService
        // Counters count IP bytes, without the 8 bytes of framing.
        config.traffic.layer2Sent.addAndGet(length.toLong())
        service.sentBytes.addAndGet(length.toLong())
        service.sentPackets.incrementAndGet()
    }

    /** PPP to interface: one IP packet from the server. */
    fun writePacket(bytes: ByteArray, offset: Int, length: Int) {
        // Packets that arrive before c() has opened the interface are dropped.
        val channel = output ?: return
        synchronized(outputLock) {
            val buffer = ByteBuffer.wrap(bytes, offset, length)
            // A channel write may be partial, so it loops until the packet is written.
            while (buffer.hasRemaining()) channel.write(buffer)
        }
        val service = config.vpnService
        config.traffic.layer2Received.addAndGet(length.toLong())
        service.receivedBytes.addAndGet(length.toLong())
        service.receivedPackets.incrementAndGet()
    }

    /**
     * Called from the session's cancellation hook and from its close(), so it may run more than
     * once.
     */
    fun close() {
        try {
            input?.close()
            output?.close()
            fd?.close()
        } catch (e: Exception) {
        }
    }
}
