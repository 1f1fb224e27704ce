/*
 * Replaces VpnService.Builder under Robolectric. Each configuring call appends its value to a list
 * or sets a field in the companion object, then returns the real builder so calls can chain.
 * establish() returns one end of a connected Unix socket pair as the interface descriptor. The
 * companion state is static and shared by every builder and test, so reset() must run before a
 * session is configured and after it ends; VpnHarness does both.
 */
package session

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import java.io.FileDescriptor
import java.net.InetAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files

/**
 * Test stand-in for the TUN device: records what VpnService.Builder is given, and establish() hands back one end
 * of a Unix socket pair whose other end ([peer]) plays the network side of the interface.
 */
@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: InetAddress, prefixLength: Int): VpnService.Builder {
        // Stored as address/prefix, the form tests compare directly and parse in routed().
        addresses += "${address.hostAddress}/$prefixLength"
        return real
    }

    @Implementation
    fun addRoute(address: InetAddress, prefixLength: Int): VpnService.Builder {
        routes += "${address.hostAddress}/$prefixLength"
        return real
    }

    @Implementation
    fun addDnsServer(address: InetAddress): VpnService.Builder {
        dns += address.hostAddress!!
        return real
    }

    @Implementation
    fun setMtu(value: Int): VpnService.Builder {
        mtu = value
        return real
    }

    @Implementation
    fun addAllowedApplication(name: String): VpnService.Builder {
        allowed += name
        return real
    }

    @Implementation
    fun addDisallowedApplication(name: String): VpnService.Builder {
        disallowed += name
        return real
    }

    @Implementation
    fun setMetered(value: Boolean): VpnService.Builder {
        metered = value
        return real
    }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // The socket file goes in a new temp directory so its name is free; once accept() has
        // paired the two channels, the listener and the file are no longer needed.
        val path = Files.createTempDirectory("tun").resolve("s")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
        val network = SocketChannel.open(UnixDomainSocketAddress.of(path))
        val device = server.accept()
        server.close()
        Files.delete(path)
        peer = network
        // The device end is kept only so reset() can close it; just its descriptor leaves this
        // method.
        deviceEnd = device
        // the descriptor of the device end (JDK-internal field, read through Unsafe)
        val unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }
        val unsafe = unsafeField.get(null) as sun.misc.Unsafe
        // Reads the accepted channel's private fd field by its offset through Unsafe and wraps
        // that descriptor for the service.
        val fd = unsafe.getObject(device, unsafe.objectFieldOffset(device.javaClass.getDeclaredField("fd"))) as FileDescriptor
        return ParcelFileDescriptor(fd)
    }

    companion object {
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val dns = mutableListOf<String>()
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
        /**
         * These are the defaults reset() restores: mtu 0 means setMtu was not called, and metered
         * starts true so a false value shows setMetered(false) ran.
         */
        var mtu = 0
        var metered = true

        @Volatile
        var peer: SocketChannel? = null
        private var deviceEnd: SocketChannel? = null

        fun reset() {
            listOf(addresses, routes, dns, allowed, disallowed).forEach { it.clear() }
            mtu = 0
            metered = true
            // Errors from closing are ignored so the fields below are still cleared.
            runCatching { peer?.close() }
            runCatching { deviceEnd?.close() }
            peer = null
            deviceEnd = null
        }
    }
}
