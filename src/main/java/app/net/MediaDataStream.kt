/*
 * Opens the VPN's transport connection and carries SSTP packets over it. exchangeData must run
 * first: it connects, does the TLS handshake, sends the SSTP_DUPLEX_POST request and checks for a
 * 200 reply, and only after that are the streams set. readData then pulls one length-prefixed
 * packet at a time from the buffered input, while writeData, writeObject and send all write under
 * one lock so that writes from different threads do not interleave. Each packet read or written
 * adds its size to the config's traffic counters and the service's socket counters.
 */
package app.net

import app.main.VpnSslSocketFactory
import app.vpn.config.VpnConfig
import app.vpn.util.VpnUtils
import protocol.Packet
import session.SessionFailure
import java.io.BufferedInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.nio.ByteBuffer
import net.rallaro.ProxySockets
import javax.net.ssl.SSLSocket

/** The TLS terminal: socket, TLS, the HTTP SSTP_DUPLEX_POST exchange, then SSTP packets both ways. */
class MediaDataStream(private val config: VpnConfig) {
    /**
     * Volatile so that close, called from another thread, sees the plain socket during the
     * handshake and the TLS socket after it.
     */
    @Volatile
    private var socket: Socket? = null
    /**
     * Set only by exchangeData, so readStringData, readData and send fail if they are called
     * before it.
     */
    private lateinit var input: InputStream
    private lateinit var output: OutputStream
    private val writeLock = Any()

    /** Connects, protects the socket from the VPN, does TLS and the HTTP exchange. */
    suspend fun exchangeData(): Any? {
        val service = config.vpnService
        val host = config.remoteAddress
        val port = config.remotePort
        config.logger?.log("Connecting to $host:$port...")
        // direct or through the configured proxy (with custom_payload: the payload sent first), protected from the VPN
        val plain = ProxySockets.connect(config, host, port, ConnectConfig.CONNECT_TIMEOUT)
        // Stored before TLS starts so that close can end a handshake that hangs.
        socket = plain

        val handshakeTimeout = VpnUtils.getConfigValue(500000, "handshake_timeout") as Int
        val factory = VpnSslSocketFactory(handshakeTimeout, service)
        val sni = factory.serverName()
        val ssl = factory.createSocket(plain, sni, port, true) as SSLSocket
        socket = ssl
        try {
            factory.setHostname(ssl, sni)
        } catch (e: IllegalArgumentException) {
            // not a platform (Conscrypt) socket: the host name given to createSocket is the SNI
        }
        ssl.addHandshakeCompletedListener(factory)
        // The handshake gets its own read timeout, and socket_option_timeout replaces it for the
        // session's reads.
        ssl.soTimeout = handshakeTimeout
        ssl.startHandshake()
        ssl.soTimeout = VpnUtils.getConfigValue(900000, "socket_option_timeout") as Int
        config.certificate = ssl.session.peerCertificates[0]
        config.logger?.debug("TLS: ${ssl.session.protocol} ${ssl.session.cipherSuite}")

        // readStringData reads one byte at a time, which the buffer keeps cheap; packet bytes that
        // arrive right after the HTTP head stay buffered for readData.
        input = BufferedInputStream(ssl.inputStream, VpnUtils.getConfigValue(16384, "inputstream_buffer_size") as Int)
        output = ssl.outputStream
        val request = "SSTP_DUPLEX_POST /sra_{BA195980-CD49-458b-9E23-C84EE0ADCD75}/ HTTP/1.1\r\n" +
            "Content-Length: 18446744073709551615\r\n" +
            "Host: $host\r\n" +
            "SSTPCORRELATIONID: {${config.uuid}}\r\n\r\n"
        writeData(ByteBuffer.wrap(request.toByteArray(Charsets.US_ASCII)))
        val reply = readStringData()
        val status = reply.substringBefore("\r\n")
        // Any status other than 200 ends the session with SessionFailure.
        if (!status.startsWith("HTTP/1.1 200")) {
            throw SessionFailure("The server refused SSTP_DUPLEX_POST: $status")
        }
        config.logger?.log("HTTP: $status")
        return Unit
    }

    /** The HTTP answer's head, up to the empty line. */
    suspend fun readStringData(): String {
        val head = ByteArrayOutputStream()
        var matched = 0
        while (matched < 4) {
            val c = input.read()
            if (c < 0) throw SessionFailure("The server closed the connection during the HTTP exchange")
            head.write(c)
            // matched counts how much of \r\n\r\n has been seen: even counts expect \r and odd
            // counts expect \n. A wrong byte restarts the count at 1 if it is \r, otherwise at 0.
            // For \r\n\r\r\n\r\n the counts run 1, 2, 3, 1, 2, 3, 4.
            matched = if (c == (if (matched % 2 == 0) '\r' else '\n').code) matched + 1 else if (c == '\r'.code) 1 else 0
        }
        return head.toString("ISO-8859-1")
    }

    /** Reads one SSTP packet (header included) into a new buffer. */
    suspend fun readData(buffer: ByteBuffer?): ByteBuffer {
        val header = ByteArray(4)
        readFully(header, 0, 4)
        // The length is the low 12 bits of bytes 2 and 3 and covers the whole packet, header
        // included: bytes 0x00, 0x0E give 14, so 10 more bytes are read.
        val length = ((header[2].toInt() and 0x0f) shl 8) or (header[3].toInt() and 0xff)
        // A length under 4 would make the remaining read negative.
        if (header[0] != 0x10.toByte() || length < 4) {
            throw SessionFailure("Malformed SSTP header received")
        }
        val bytes = ByteArray(length)
        header.copyInto(bytes)
        readFully(bytes, 4, length - 4)
        config.traffic.layer1Received.addAndGet(length.toLong())
        config.vpnService.socketReceivedBytes.addAndGet(length.toLong())
        return ByteBuffer.wrap(bytes)
    }

    private fun readFully(bytes: ByteArray, offset: Int, length: Int) {
        var done = 0
        // read may return fewer bytes than asked for, so this loops until all of them arrive.
        while (done < length) {
            val n = input.read(bytes, offset + done, length - done)
            if (n < 0) throw EOFException("The server closed the connection")
            done += n
        }
    }

    /** Writes the buffer's remaining bytes as they are. */
    suspend fun writeData(buffer: ByteBuffer?): Any? {
        if (buffer == null) return Unit
        // Needs an array-backed buffer; arrayOffset plus position finds the first unread byte,
        // even in a slice.
        send(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
        buffer.position(buffer.limit())
        return Unit
    }

    /** Blocking write, safe from any thread. */
    fun send(bytes: ByteArray, offset: Int = 0, length: Int = bytes.size) {
        synchronized(writeLock) {
            output.write(bytes, offset, length)
            output.flush()
        }
        config.traffic.layer1Sent.addAndGet(length.toLong())
        config.vpnService.socketSentBytes.addAndGet(length.toLong())
    }

    /** Writes a packet object (a PPP packet, or bytes). */
    suspend fun writeObject(item: Any?): Any? {
        when (item) {
            is Packet -> {
                // flip sets the limit to what write filled, so only those bytes go out. An item
                // that is neither a Packet nor a ByteArray is not written.
                val buffer = ByteBuffer.allocate(item.measure())
                item.write(buffer)
                buffer.flip()
                writeData(buffer)
            }

            is ByteArray -> writeData(ByteBuffer.wrap(item))
        }
        return Unit
    }

    fun close() {
        // Errors are dropped, so closing twice or after a failure does not throw.
        try {
            socket?.close()
        } catch (e: Exception) {
        }
    }
}
