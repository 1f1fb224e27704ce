package net.rallaro

import android.util.Base64
import app.vpn.config.VpnConfig
import app.vpn.util.VpnUtils
import com.google.android.gms.internal.ads.wm
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import javax.net.SocketFactory

/**
 * The session's plain socket as the config's proxy settings choose it. proxy_type 0 is direct, 1 an HTTP proxy
 * (CONNECT; http_username/http_password when proxy_authorization), 2 a SOCKS proxy (socks_type 0 SOCKS4, else SOCKS5;
 * socks_username/socks_password when authentication). With custom_payload the payload template, expanded by
 * VpnUtils.buildProxyRequest, goes to the HTTP proxy at http_addr:http_port in place of the CONNECT.
 */
object ProxySockets {
    @JvmStatic
    fun factory(): SocketFactory = when (int("proxy_type", 0)) {
        1 -> HttpTunnelSocketFactory(
            wm(plain("http_addr", "show_http"), int("http_port", 8080),
                if (bool("proxy_authorization")) plain("http_username", "show_http") else "",
                if (bool("proxy_authorization")) plain("http_password", "show_http") else "")
        )

        2 -> SocksSocketFactory(
            wm(plain("socks_addr", "show_socks"), int("socks_port", 1080),
                if (bool("authentication")) plain("socks_username", "show_socks") else "",
                if (bool("authentication")) plain("socks_password", "show_socks") else ""),
            int("socks_type", 1)
        )

        else -> DirectSocketFactory()
    }

    /** Connects to [host]:[port] through the chosen proxy; the socket is protected from the VPN. */
    @JvmStatic
    fun connect(config: VpnConfig, host: String, port: Int, timeout: Int): Socket {
        // With custom_payload, proxy_type is not consulted. The socket goes straight to
        // http_addr:http_port, and host and port are unused.
        if (bool("custom_payload")) {
            val proxyHost = plain("http_addr", "show_http")
            val socket = direct(config, proxyHost, int("http_port", 8080), timeout)
            try {
                var payload = VpnUtils.getConfigValue("", "payload") as String
                // When show_payload is false, the payload is stored encrypted.
                if (!(VpnUtils.getConfigValue(true, "show_payload") as Boolean)) payload = decrypt(payload)
                socket.getOutputStream().write(VpnUtils.buildProxyRequest(payload, true).toByteArray(Charsets.UTF_8))
                socket.getOutputStream().flush()
                config.logger?.log("Payload: " + HttpTunnelSocketFactory.readResponse(socket.getInputStream(), proxyHost))
            } catch (e: Exception) {
                socket.close()
                throw e
            }
            return socket
        }
        val factory = factory()
        // A direct socket is protected before it connects. Factory sockets connect inside
        // createSocket, per SocketFactory's contract, so they are protected afterwards.
        if (factory is DirectSocketFactory) return direct(config, host, port, timeout)
        config.logger?.log("Connecting through the ${if (factory is HttpTunnelSocketFactory) "HTTP" else "SOCKS"} proxy...")
        val socket = factory.createSocket(host, port)
        protect(config, socket)
        return socket
    }

    // As DirectSocketFactory, but protected before it connects and with the connect timeout.
    private fun direct(config: VpnConfig, host: String, port: Int, timeout: Int): Socket {
        // NO_PROXY keeps any default proxy selector from routing this socket.
        val socket = Socket(Proxy.NO_PROXY)
        protect(config, socket)
        socket.connect(InetSocketAddress(host, port), timeout)
        return socket
    }

    private fun protect(config: VpnConfig, socket: Socket) {
        // A failed protect is only logged, and the connection still goes ahead.
        if (!config.vpnService.protect(socket)) {
            config.logger?.log("Warning: the socket could not be protected from the VPN")
        }
    }

    private fun bool(key: String) = VpnUtils.getConfigValue(false, key) as Boolean

    /**
     * The value may be stored as an Int or a String, and toString().toInt() accepts either. A
     * non-number throws NumberFormatException.
     */
    private fun int(key: String, default: Int) = VpnUtils.getConfigValue(default, key).toString().toInt()

    // Values stored encrypted (show_* false) are read plain, as VpnUtils.buildProxyRequest reads them.
    private fun plain(key: String, show: String): String {
        val value = VpnUtils.getConfigValue("", key) as String
        // An empty value skips decryption, so an unset field stays empty.
        return if (value.isEmpty() || VpnUtils.getConfigValue(true, show) as Boolean) value else decrypt(value)
    }

    private fun decrypt(value: String) = String(
        VpnUtils.cryptData(Base64.decode(value.toByteArray(Charsets.UTF_8), Base64.NO_WRAP), 'd'), Charsets.UTF_8
    )
}
