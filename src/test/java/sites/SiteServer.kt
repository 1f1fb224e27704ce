package sites

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.security.KeyStore
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/**
 * Test stand-in for the server-list sites (www.vpngate.net on port 80, ipspeed.info over HTTPS on 443): listens on
 * 127.0.0.1, answers every request with 200 and [body] and closes. The host names reach it through the JDK's
 * jdk.net.hosts.file (src/test/resources/sites/hosts).
 */
class SiteServer(port: Int, tls: Boolean) : Closeable {
    @Volatile var body = ""
    val requests = CopyOnWriteArrayList<String>()
    private val socket: ServerSocket = (if (tls) serverTls.serverSocketFactory.createServerSocket(port, 50, LOOPBACK)
        else ServerSocket(port, 50, LOOPBACK))

    // a closed socket stops listening only once accept() returns: it returns at least every 100 ms
    private val acceptor = thread(isDaemon = true, name = "site-$port") {
        socket.soTimeout = 100
        // A single thread answers one connection at a time; accept timeouts and failed connections
        // are dropped and the loop goes on.
        while (!socket.isClosed) runCatching { socket.accept().use { answer(it, tls) } }
    }

    private fun answer(s: Socket, tls: Boolean) {
        // A client that stops sending blocks the only answering thread for at most 5 s.
        s.soTimeout = 5000
        // the request head ends at the first empty line ("\r\n\r\n", or "\n\n" as the app's VPN Gate request sends it)
        val head = ByteArrayOutputStream()
        // Reads one byte at a time, so nothing past the empty line is taken; end of stream (-1)
        // also ends the head.
        while (!head.toString().replace("\r", "").endsWith("\n\n")) head.write(s.getInputStream().read().takeIf { it >= 0 } ?: break)
        // Records the request line, e.g. "GET /api/iphone/ HTTP/1.1".
        requests += head.toString().substringBefore("\r\n")
        // Read once per request; volatile, so a body set by the test thread is seen here.
        val data = body.toByteArray()
        // Content-Length counts bytes, not characters: a body of "é" gives 2.
        s.getOutputStream().write(("HTTP/1.0 200 Stand-in\r\nContent-Type: text/plain\r\nContent-Length: ${data.size}\r\n" +
            "Connection: close\r\n\r\n").toByteArray() + data)
        if (tls) return
        // read what the client still sends, so closing does not reset the connection before it has read the answer
        s.shutdownOutput()
        runCatching { s.getInputStream().readAllBytes() }
    }

    override fun close() {
        socket.close()
        // Returns once the acceptor sees the closed socket, within about 100 ms plus any answer in
        // progress.
        acceptor.join()
    }

    companion object {
        private val LOOPBACK = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
        private const val PASSWORD = "changeit"

        // ipspeed.info's test key, made once by the JDK's keytool
        private val keyStore: KeyStore by lazy {
            val file = File(Files.createTempDirectory("sites").toFile(), "ipspeed.p12")
            val keytool = ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore",
                file.path, "-storetype", "PKCS12", "-storepass", PASSWORD, "-alias", "ipspeed", "-keyalg", "RSA",
                "-validity", "3650", "-dname", "CN=ipspeed.info", "-ext", "SAN=dns:ipspeed.info").redirectErrorStream(true).start()
            // On failure the message is keytool's output, error stream included.
            check(keytool.waitFor() == 0) { keytool.inputStream.readAllBytes().decodeToString() }
            KeyStore.getInstance(file, PASSWORD.toCharArray())
        }

        private val serverTls: SSLContext by lazy {
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            keys.init(keyStore, PASSWORD.toCharArray())
            SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
        }

        /** A client context that trusts the stand-in's key (the trust store of the test). */
        val clientTls: SSLContext by lazy {
            // load(null) creates the empty store; adding an entry before it throws
            // KeyStoreException.
            val trust = KeyStore.getInstance("PKCS12").apply { load(null); setCertificateEntry("ipspeed", keyStore.getCertificate("ipspeed")) }
            val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }
            SSLContext.getInstance("TLS", "SunJSSE").apply { init(null, factory.trustManagers, null) }
        }

        /** VPN Gate's /api/iphone/ answer: one row per "IP PORT", its OpenVPN config in the last column, base64. */
        fun vpnGateCsv(vararg servers: Pair<String, Int>): String = "*vpn_servers\r\n" +
            "#HostName,IP,Score,Ping,Speed,CountryLong,CountryShort,NumVpnSessions,Uptime,TotalUsers,TotalTraffic," +
            "LogType,Operator,Message,OpenVPN_ConfigData_Base64\r\n" +
            servers.withIndex().joinToString("") { (i, server) ->
                val config = "client\r\ndev tun\r\nproto tcp\r\nremote ${server.first} ${server.second}\r\ncipher AES-128-CBC\r\n"
                "public-vpn-$i,${server.first},${900000 - i},${10 + i},52000000,Japan,JP,12,86400000,3000,900000000," +
                    "2weeks,Stand-in,,${Base64.getEncoder().encodeToString(config.toByteArray())}\r\n"
            } + "*\r\n"

        /**
         * Throws NullPointerException if no such file is under src/test/resources/sites.
         */
        fun page(name: String): String = SiteServer::class.java.getResource("/sites/$name")!!.readText()
    }
}
