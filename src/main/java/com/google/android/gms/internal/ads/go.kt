/*
 * Drives one SSTP VPN session from the opened stream to a running tunnel, then keeps it alive
 * until a failure or a stop. run() steps through the SSTP call request, the LCP, PAP or MS-CHAPv2,
 * the crypto binding, IPCP and IPV6CP in that order, while readLoop() sorts every incoming packet
 * into one of five channels that those steps wait on. A dropped link closes those channels with
 * its cause, so a step that is waiting throws that cause. Once the tunnel is up, the copy loop and
 * two echo loops run beside the reader, and any exception they throw reaches fail(). The stopped
 * and failed flags make fail() and c() act at most once between them.
 */
package com.google.android.gms.internal.ads

import android.content.Intent
import app.main.TrafficStatsReporter
import app.net.MediaDataStream
import app.vpn.config.VpnConfig
import app.vpn.handler.ConnectionHandler
import app.vpn.util.VpnUtils
import codec.Block
import codec.BlockSet
import codec.ChecksumBlock
import codec.FooterBlock
import codec.LongBlock
import codec.RawBlock
import codec.ShortValueBlock
import codec.SmallBlock
import codec.TerminatorBlock
import com.alvadex.sstp.MainVpnService
import error.InvalidPacketException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import proto.packet.AckPacket
import proto.packet.BasePacket
import proto.packet.ChunkPacket
import proto.packet.ControlPacket
import proto.packet.DataPacket
import proto.packet.DualFieldPacket
import proto.packet.EventNoticePacket
import proto.packet.FramePacket
import proto.packet.HandshakePacket
import proto.packet.HexTokenPacket
import proto.packet.KeyPacket
import proto.packet.OptionalDataPacket
import proto.packet.ReplyPacket
import proto.packet.ServicePacket
import proto.packet.ShortValuePacket
import proto.packet.SstpAttribute
import proto.packet.SstpControlPacket
import proto.packet.StatusPacket
import session.MsChapV2
import session.SessionFailure
import java.io.EOFException
import java.io.IOException
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.nio.BufferUnderflowException
import java.nio.ByteBuffer
import java.security.SecureRandom
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLException
import kotlin.concurrent.thread

/**
 * The SSTP session: TLS and HTTP, SSTP call set-up, LCP, PAP or MS-CHAPv2, the crypto binding, IPCP/IPV6CP, then
 * the VPN interface (Hd) and the keepalives, until it fails or is stopped.
 */
class go(@JvmField val j: VpnConfig) {
    /**
     * The job that c() cancels; it is assigned outside this class.
     */
    @JvmField
    var p: Job? = null

    /**
     * Read through the config on each use, so it follows whatever j.vpnService currently holds.
     */
    private val service: MainVpnService get() = j.vpnService
    /**
     * The single SSTP byte stream; every write and read goes through it, and closing it is how
     * blocked reads are ended.
     */
    private val stream = MediaDataStream(j)
    private val random = SecureRandom()
    /**
     * Set once by c(); after that, fail() does nothing and run() does not mark the session
     * established.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Lets only the first call to fail() report and reconnect; later calls return at once.
     */
    private val failed = AtomicBoolean(false)

    /**
     * The tunnel interface, null until run() builds it after IPCP/IPV6CP; data packets that arrive
     * before that are dropped by dispatch().
     */
    @Volatile
    private var tun: Hd? = null

    /**
     * True once a Call Connect Ack was accepted; only then does c() send a Call Disconnect.
     */
    @Volatile
    private var callStarted = false

    /**
     * Decides what linkDown() does: before it is set a link loss only wakes the waiting
     * negotiation step, after it the loss is thrown to fail the session.
     */
    @Volatile
    private var established = false

    /**
     * The cause that linkDown() recorded; run() rethrows it after setting established, so a loss
     * in between is not missed.
     */
    @Volatile
    private var linkCause: Throwable? = null

    /**
     * Updated on every received packet and read by both echo loops, so traffic of any kind counts
     * as a sign of life.
     */
    @Volatile
    private var lastReceived = System.currentTimeMillis()

    /**
     * Time the last LCP Echo-Request was sent, or 0 once its reply has been measured.
     */
    @Volatile
    private var lcpEchoSentAt = 0L

    @Volatile
    private var sstpEchoSentAt = 0L

    // Received packets by the layer that waits for them; closed with the cause when the link goes down.
    private val controlBox = Channel<Any>(Channel.UNLIMITED)
    private val lcpBox = Channel<Any>(Channel.UNLIMITED)
    private val authBox = Channel<Any>(Channel.UNLIMITED)
    private val ipcpBox = Channel<Any>(Channel.UNLIMITED)
    private val ipv6cpBox = Channel<Any>(Channel.UNLIMITED)

    /**
     * The authentication option the server's accepted LCP request carried, set in lcp()'s check;
     * null means authenticate() does nothing.
     */
    private var authProtocol: ChecksumBlock? = null
    /**
     * Replaced by the MS-CHAPv2 key derived on success; callConnected() uses it to compute the
     * compound MAC, so authenticate() must finish first.
     */
    private var hlak = ByteArray(32)

    init {
        // Gives the config a handler bound to this session and builds the coroutine context from
        // it plus Dispatchers.IO.
        j.handler = ConnectionHandler(this)
        j.dispatcher = Dispatchers.IO + j.handler
    }

    /**
     * Callers cast the result to the type of the default they pass, such as Int for timeouts and
     * Boolean for switches.
     */
    private fun config(default: Any, key: String) = VpnUtils.getConfigValue(default, key)

    private fun log(message: String) = j.logger?.log(message)

    private fun debug(message: String) = j.logger?.debug(message)

    /** The session's main routine. */
    suspend fun run() {
        // Every exception, cancellation included, ends in fail(), which decides between a quiet
        // close and a reported failure.
        try {
            if (!j.ipv4 && !j.ipv6) throw SessionFailure("Neither IPv4 nor IPv6 is enabled", false)
            // The scope only ends when all children end; the closer child below never finishes by
            // itself, so the scope ends by cancellation or by a child throwing.
            coroutineScope {
                // blocking reads do not see cancellation: whatever ends the session closes the socket and interface
                launch {
                    try {
                        awaitCancellation()
                    } finally {
                        stream.close()
                        tun?.close()
                    }
                }
                // The link must be up before the reader starts, and lastReceived is reset so the
                // echo loops measure silence from this point.
                stream.exchangeData()
                lastReceived = System.currentTimeMillis()
                // Started before the first request so the reply to it has someone to route it into
                // controlBox.
                launch { readLoop() }
                callConnect()
                lcp()
                authenticate()
                callConnected()
                // IPV6CP is attempted only after IPCP, and a failed IPCP throws; IPv6 alone is
                // enough only when IPv4 is disabled.
                val ipv4 = j.ipv4 && ipcp()
                val ipv6 = j.ipv6 && ipv6cp()
                if (!ipv4 && !ipv6) throw SessionFailure("No network protocol could be negotiated")
                val hd = Hd(j, stream, ipv4, ipv6)
                tun = hd
                j.ad = hd
                // Stopping during hd.c() leaves the session unestablished, so neither the loops
                // nor the connected notice start.
                hd.c()
                if (stopped.get()) return@coroutineScope
                // Set before linkCause is read: if the reader loses the link at the same moment,
                // either it sees established and throws, or this line sees its cause.
                established = true
                linkCause?.let { throw it }
                launch { hd.copyLoop() }
                launch {
                    // The timestamp is taken before the write so the Echo-Reply handler in
                    // lcpPacket() can compute the round trip.
                    echo("ppp", "LCP") {
                        lcpEchoSentAt = System.currentTimeMillis()
                        stream.writeObject(StatusPacket().apply { flags = j.nextId() })
                    }
                }
                launch {
                    echo("sstp", "SSTP") {
                        sstpEchoSentAt = System.currentTimeMillis()
                        stream.writeObject(SstpControlPacket(SstpControlPacket.ECHO_REQUEST).toBytes())
                    }
                }
                connected()
            }
        } catch (e: Throwable) {
            fail(e)
        }
    }

    /**
     * Marks the service connected, resets the reconnect budget to the configured count, and
     * optionally starts traffic statistics on the service's own scope, so they outlive this
     * session's coroutines.
     */
    private fun connected() {
        service.connected = true
        j.reconnectTries = config(10, "reconnect_tries") as Int
        service.sendBroadcast(Intent("UPDATE").putExtra("connected", true))
        service.showNotification("Connected to ${j.remoteAddress}.", -1)
        if (config(true, "traffic_statistics") as Boolean) {
            service.backgroundJob = service.scope.launch(Dispatchers.IO) {
                TrafficStatsReporter(service).run(this)
            }
        }
    }

    /** Ends the session for a reason; with auto_reconnect the service is asked to reconnect. */
    fun fail(error: Throwable) {
        // Ignored after c() or a first failure, so the several children that fail when the link
        // breaks give a single report.
        if (stopped.get() || !failed.compareAndSet(false, true)) return
        // A cancellation is a deliberate end, so resources are released without a notification or
        // a reconnect.
        if (error is CancellationException) {
            close()
            return
        }
        // Order matters: SocketTimeoutException, EOFException and SSLException are all
        // IOExceptions and would otherwise get the generic wording.
        val reason = when (error) {
            is SessionFailure -> error.message
            is SocketTimeoutException -> "The connection timed out"
            is EOFException -> error.message ?: "The server closed the connection"
            is SSLException -> "TLS failed: ${error.message}"
            is IOException -> "Connection failed: ${error.message ?: error.javaClass.simpleName}"
            else -> error.toString()
        }
        log("Error: $reason")
        close()
        // Only a SessionFailure whose reconnect flag is false blocks the reconnect; every other
        // error reconnects when auto_reconnect is on.
        if ((config(true, "auto_reconnect") as Boolean) && (error as? SessionFailure)?.reconnect != false) {
            service.showNotification("Connection lost: $reason", -1)
            service.startTask("RECONNECT")
        } else {
            service.showNotification("Failed to connect: $reason", 1)
        }
    }

    /** Synchronous hard stop: cancels the session, tells the server, closes the socket and the interface. */
    fun c() {
        // Setting stopped first also makes a later fail() from the cancelled coroutines return
        // without a notification.
        if (!stopped.compareAndSet(false, true)) return
        p?.cancel()
        service.backgroundJob?.cancel()
        if (callStarted) {
            // off the calling (possibly main) thread, and only briefly
            thread(isDaemon = true) {
                try {
                    stream.send(SstpControlPacket(SstpControlPacket.CALL_DISCONNECT).toBytes())
                } catch (e: Exception) {
                }
            }.join(500)
        }
        close()
    }

    /** Ends the session, runs [cleanup], and asks for a reconnect when [reconnect]. */
    fun e(reconnect: Boolean, cleanup: suspend () -> Unit) {
        // The stop happens before cleanup, so cleanup runs with the socket and interface already
        // closed; runBlocking blocks the caller until cleanup returns.
        c()
        runBlocking { cleanup() }
        if (reconnect) service.startTask("RECONNECT")
    }

    private fun close() {
        stream.close()
        tun?.close()
        // Closing the channels with a CancellationException makes a step waiting in receive() fail
        // as a cancellation, which fail() treats as a quiet end.
        closeBoxes(CancellationException("The session is closed"))
    }

    private fun closeBoxes(cause: Throwable) {
        for (box in listOf(controlBox, lcpBox, authBox, ipcpBox, ipv6cpBox)) box.close(cause)
    }

    // ---- reading ----

    private suspend fun readLoop() {
        try {
            while (true) {
                // Malformed packets are dropped one at a time; any other exception, including a
                // SessionFailure thrown by the handlers for a server abort, ends the loop.
                val packet = stream.readData(null)
                lastReceived = System.currentTimeMillis()
                try {
                    dispatch(packet)
                } catch (e: InvalidPacketException) {
                    log("A malformed packet was dropped")
                } catch (e: BufferUnderflowException) {
                    log("A malformed packet was dropped")
                }
            }
        } catch (e: Throwable) {
            // Read errors are turned into a SessionFailure with a readable message, while
            // cancellations and SessionFailures pass unchanged.
            linkDown(if (e is CancellationException || e is SessionFailure) e else SessionFailure(describeLoss(e)))
        }
    }

    private fun describeLoss(e: Throwable) = when (e) {
        is EOFException -> "The server closed the connection"
        is SocketTimeoutException -> "The connection timed out"
        else -> "The connection was lost (${e.message ?: e.javaClass.simpleName})"
    }

    /** The link is gone: whoever waits for a packet gets the cause; once established the session fails with it. */
    private fun linkDown(cause: Throwable) {
        linkCause = cause
        closeBoxes(cause)
        // The throw fails the reader coroutine and so the whole scope in run(); before
        // establishment the closed channels carry the cause instead.
        if (established) throw cause
    }

    private suspend fun dispatch(packet: ByteBuffer) {
        val bytes = packet.array()
        val length = packet.limit()
        // Bit 0 of the second header byte set means an SSTP control packet; a clear bit means a
        // data packet with a PPP frame after the 4-byte SSTP header.
        if ((bytes[1].toInt() and 1) == 1) {
            control(SstpControlPacket.read(bytes.copyOf(length)))
            return
        }
        // The data layout expected is SSTP header (4), address/control FF 03, then a 2-byte
        // protocol at offset 6, so fewer than 8 bytes cannot be a frame.
        if (length < 8 || bytes[4] != 0xff.toByte() || bytes[5] != 0x03.toByte()) throw InvalidPacketException()
        when (val protocol = u16(bytes, 6)) {
            // IPv4 and IPv6 datagrams go straight to the interface, starting after the 8 header
            // bytes.
            0x0021, 0x0057 -> tun?.writePacket(bytes, 8, length - 8)
            0xc021 -> lcpPacket(packet)
            // PAP and MS-CHAP share one channel; pap() and mschapv2() skip the protocol they did
            // not choose.
            0xc023, 0xc223 -> authBox.trySend(packet)
            // A control protocol that is switched off is answered with a Protocol-Reject rather
            // than queued where nobody reads.
            0x8021 -> if (j.ipv4) ipcpBox.trySend(packet) else protocolReject(protocol, bytes, length)
            0x8057 -> if (j.ipv6) ipv6cpBox.trySend(packet) else protocolReject(protocol, bytes, length)
            else -> protocolReject(protocol, bytes, length)
        }
    }

    private suspend fun control(packet: SstpControlPacket) {
        when (packet.type) {
            // Other control types not listed here are ignored.
            SstpControlPacket.CALL_CONNECT_ACK, SstpControlPacket.CALL_CONNECT_NAK -> controlBox.trySend(packet)
            SstpControlPacket.ECHO_REQUEST -> {
                stream.writeObject(SstpControlPacket(SstpControlPacket.ECHO_RESPONSE).toBytes())
                debug("SSTP: Echo Request answered")
            }

            SstpControlPacket.ECHO_RESPONSE -> {
                // The timestamp is cleared after the first response so duplicates do not record a
                // second, wrong round trip.
                if (sstpEchoSentAt != 0L) service.sstpEchoMillis.set(System.currentTimeMillis() - sstpEchoSentAt)
                sstpEchoSentAt = 0L
            }

            SstpControlPacket.CALL_ABORT -> throw SessionFailure("The server aborted the call")
            // The disconnect is acknowledged before the session is failed, since after the throw
            // the stream is closed.
            SstpControlPacket.CALL_DISCONNECT -> {
                stream.writeObject(SstpControlPacket(SstpControlPacket.CALL_DISCONNECT_ACK).toBytes())
                throw SessionFailure("The server disconnected the call")
            }
        }
    }

    private suspend fun lcpPacket(packet: ByteBuffer) {
        // Byte 8 is the PPP code, the first byte after the SSTP and PPP headers.
        when (val code = packet.get(8).toInt()) {
            1, 2, 3, 4 -> {
                // Configure packets after establishment mean the server restarted negotiation,
                // which this session does not follow.
                if (established) throw SessionFailure("The server restarted LCP")
                lcpBox.trySend(packet)
            }

            5 -> {
                val request = FramePacket().apply { read(packet) }
                // The reply carries the request's identifier, then the session fails with the
                // reason.
                stream.writeObject(ChunkPacket().apply { flags = request.flags })
                log("LCP: Terminate-Request received")
                throw SessionFailure("The server ended the link")
            }

            // Ignored without any answer.
            6, 11 -> {}
            7 -> log("LCP: Code-Reject received")
            8 -> {
                val reject = ShortValuePacket().apply { read(packet) }
                val protocol = reject.value.toInt() and 0xffff
                log(String.format("LCP: the server rejected protocol 0x%04x", protocol))
                // Only IPCP and IPV6CP react, by making their negotiate() return false; rejects of
                // other protocols are only logged.
                when (protocol) {
                    0x8057 -> ipv6cpBox.trySend(PROTOCOL_REJECTED)
                    0x8021 -> ipcpBox.trySend(PROTOCOL_REJECTED)
                }
            }

            9 -> {
                // The reply echoes the request's identifier and data unchanged.
                val request = StatusPacket().apply { read(packet) }
                stream.writeObject(EventNoticePacket().apply {
                    flags = request.flags
                    data = request.data
                })
                debug("LCP: Echo-Request answered")
            }

            10 -> {
                EventNoticePacket().read(packet)
                if (lcpEchoSentAt != 0L) service.lcpEchoMillis.set(System.currentTimeMillis() - lcpEchoSentAt)
                lcpEchoSentAt = 0L
            }

            else -> {
                log("LCP: unknown code $code rejected")
                // The rejected packet is returned from its code byte on, as PPP requires for a
                // Code-Reject.
                stream.writeObject(AckPacket().apply {
                    flags = j.nextId()
                    data = packet.array().copyOfRange(8, packet.limit())
                })
            }
        }
    }

    private suspend fun protocolReject(protocol: Int, bytes: ByteArray, length: Int) {
        debug(String.format("PPP: protocol 0x%04x rejected", protocol))
        stream.writeObject(ShortValuePacket().apply {
            flags = j.nextId()
            value = protocol.toShort()
            // The copy is cut so that it plus the 6-byte Protocol-Reject header fits the MRU; with
            // MRU 1500 and a 2000-byte packet, bytes 8 to 1502 (1494 bytes) are returned.
            data = bytes.copyOfRange(8, minOf(length, 8 + j.currentMru - 6))
        })
    }

    /**
     * Null means the time ran out; a channel closed by linkDown() or close() makes receive() throw
     * its cause instead.
     */
    private suspend fun receive(box: Channel<Any>, timeout: Long): Any? = withTimeoutOrNull(timeout) { box.receive() }

    // ---- SSTP call ----

    private suspend fun callConnect() {
        val timeout = (config(70000, "sstp_negotiation_timeout") as Int).toLong()
        val tries = config(10, "sstp_negotiation_tries") as Int
        val request = SstpControlPacket(
            SstpControlPacket.CALL_CONNECT_REQUEST,
            listOf(SstpAttribute(SstpControlPacket.ENCAPSULATED_PROTOCOL_ID, byteArrayOf(0, 1)))
        )
        // At least one attempt is made even if tries is 0; a timed-out wait simply sends the
        // request again.
        repeat(maxOf(tries, 1)) {
            stream.writeObject(request.toBytes())
            debug("SSTP: Call Connect Request sent")
            val reply = receive(controlBox, timeout) as SstpControlPacket? ?: return@repeat
            if (reply.type == SstpControlPacket.CALL_CONNECT_NAK) {
                val status = reply.attribute(SstpControlPacket.STATUS_INFO)?.value
                // The status code is read as the int at offset 4 of the Status Info value, or -1
                // when that value is missing or shorter than 8 bytes.
                val code = if (status != null && status.size >= 8) ByteBuffer.wrap(status).getInt(4) else -1
                throw SessionFailure("The server refused the call (Call Connect Nak, status $code)", false)
            }
            val binding = reply.attribute(SstpControlPacket.CRYPTO_BINDING_REQ)?.value
            // The binding value is read at fixed offsets up to byte 36, so a shorter value is
            // refused rather than read partially.
            if (binding == null || binding.size < 36) {
                throw SessionFailure("The server's Call Connect Ack has no crypto binding request", false)
            }
            // Byte 3 holds the hash bitmask that callConnected() tests; bytes 4 to 35 are the
            // 32-byte nonce kept in j.secret.
            j.counter = binding[3]
            binding.copyInto(j.secret, 0, 4, 36)
            callStarted = true
            log("SSTP: Call Connect Ack received")
            return
        }
        throw SessionFailure("SSTP negotiation timed out")
    }

    private suspend fun callConnected() {
        // Bit value 2 in the server's bitmask selects SHA-256; otherwise SHA-1 is used.
        val sha256 = (j.counter.toInt() and 2) != 0
        val certificate = j.certificate?.encoded ?: ByteArray(0)
        // 100 bytes: 3 reserved, the hash byte, the 32-byte nonce at 4, the certificate hash at
        // 36, and a 32-byte MAC slot at 68 that stays zero until the MAC is written.
        val value = ByteArray(100)
        value[3] = if (sha256) 2 else 1
        j.secret.copyInto(value, 4)
        // copyOf(32) pads a 20-byte SHA-1 digest with zeros so both hashes fill the same 32-byte
        // field.
        MsChapV2.digest(if (sha256) "SHA-256" else "SHA-1", certificate).copyOf(32).copyInto(value, 36)
        val packet = SstpControlPacket(
            SstpControlPacket.CALL_CONNECTED,
            listOf(SstpAttribute(SstpControlPacket.CRYPTO_BINDING, value))
        ).toBytes()
        // The MAC is computed over the serialized packet while its own slot is still zero, then
        // written into that packet at offset 80.
        MsChapV2.compoundMac(sha256, hlak, packet).copyInto(packet, 80)
        stream.writeObject(packet)
        log("SSTP: Call Connected sent, crypto binding with ${if (sha256) "SHA-256" else "SHA-1"}")
    }

    // ---- PPP option negotiation (LCP kind 2, IPCP kind 0, IPV6CP kind 1) ----

    private fun configurePacket(kind: Int, code: Int): BasePacket {
        // Maps the PPP code to the variant the packet classes take: Request 1 to 3, Nak 3 to 1,
        // Reject 4 to 2, and Ack (or anything else) to 0; for example kind 2 with code 4 gives
        // ReplyPacket(2).
        val variant = when (code) {
            1 -> 3
            3 -> 1
            4 -> 2
            else -> 0
        }
        return when (kind) {
            0 -> ServicePacket(variant)
            1 -> ControlPacket(variant)
            else -> ReplyPacket(variant)
        }
    }

    /**
     * Anything that is not a ServicePacket or ControlPacket is treated as a ReplyPacket.
     */
    private fun bodyOf(packet: BasePacket): BlockSet = when (packet) {
        is ServicePacket -> packet.body
        is ControlPacket -> packet.body
        else -> (packet as ReplyPacket).body
    }

    private fun withBody(packet: BasePacket, body: BlockSet): BasePacket {
        when (packet) {
            is ServicePacket -> packet.body = body
            is ControlPacket -> packet.body = body
            is ReplyPacket -> packet.body = body
        }
        return packet
    }

    /**
     * Returns null for a packet that fails to parse, so loops can drop it and keep waiting.
     */
    private fun parse(name: String, block: () -> BasePacket): BasePacket? = try {
        block()
    } catch (e: InvalidPacketException) {
        log("$name: a malformed packet was dropped")
        null
    } catch (e: BufferUnderflowException) {
        log("$name: a malformed packet was dropped")
        null
    } catch (e: IndexOutOfBoundsException) {
        log("$name: a malformed packet was dropped")
        null
    }

    /**
     * Sorts options into the set's slots: unrecognised RawBlocks into children, the first
     * ShortValueBlock, LongBlock or type-3 SmallBlock into first, and every other block into
     * second, where a later one overwrites an earlier one.
     */
    private fun optionSet(kind: Int, vararg blocks: Block?): BlockSet = BlockSet(0, kind).apply {
        val known = blocks.filterNotNull()
        children = known.filterIsInstance<RawBlock>()
        for (block in known) {
            if (block is RawBlock) continue
            if (first == null && (block is ShortValueBlock || block is LongBlock || (block is SmallBlock && block.type.toInt() == 3))) {
                first = block
            } else {
                second = block
            }
        }
    }

    /**
     * RFC 1661 option negotiation: our Configure-Request until it is acknowledged (adjusted on Nak/Reject),
     * and an answer to each of the server's requests, until both sides are acknowledged.
     */
    private suspend fun negotiate(
        name: String, box: Channel<Any>, kind: Int, protocol: Int, timeoutKey: String, triesKey: String,
        request: () -> BlockSet, check: (BlockSet) -> Pair<Int, BlockSet>, adjust: (Int, BlockSet) -> Unit
    ): Boolean {
        // Timeouts are counted over the whole negotiation and never reset by a received packet, so
        // tries caps the total number of silent waits.
        val timeout = (config(60000, timeoutKey) as Int).toLong()
        val tries = config(10, triesKey) as Int
        var ourAck = false
        var theirAck = false
        var timeouts = 0
        suspend fun sendRequest(): Byte {
            val id = j.nextId()
            // Each request gets a fresh identifier, so an Ack or Nak for an older request no
            // longer matches id.
            stream.writeObject(withBody(configurePacket(kind, 1), request()).apply { flags = id })
            debug("$name: Configure-Request sent")
            return id
        }

        var id = sendRequest()
        while (!(ourAck && theirAck)) {
            val item = receive(box, timeout)
            if (item == null) {
                if (++timeouts >= tries) throw SessionFailure("$name negotiation timed out")
                // After a timeout the request is resent only while it is unacknowledged; once it
                // is acked, the loop just keeps waiting for the server's request.
                if (!ourAck) id = sendRequest()
                continue
            }
            // The marker put into the channel by lcpPacket() on a Protocol-Reject: the caller
            // decides whether that is fatal.
            if (item === PROTOCOL_REJECTED) return false
            val packet = item as ByteBuffer
            val code = packet.get(8).toInt()
            if (code !in 1..4) {
                if (code == 5) {
                    val bytes = packet.array()
                    // A Terminate-Request is answered with a Terminate-Ack (code 6) with the
                    // request's identifier from byte 9 and length 4, then the layer fails.
                    stream.writeObject(pppFrame(protocol, byteArrayOf(6, bytes[9], 0, 4)))
                    throw SessionFailure("The server ended $name")
                }
                continue
            }
            val received = parse(name) { configurePacket(kind, code).apply { read(packet) } } ?: continue
            when (code) {
                1 -> {
                    // check() returns the reply code and the options to send back; only an Ack
                    // counts as agreement with the server.
                    val (reply, body) = check(bodyOf(received))
                    stream.writeObject(withBody(configurePacket(kind, reply), body).apply { flags = received.flags })
                    debug("$name: Configure-${CODES[reply]} sent")
                    if (reply == 2) theirAck = true
                }

                // An Ack counts only when it names our latest request.
                2 -> if (received.flags == id) ourAck = true
                else -> if (received.flags == id) {
                    debug("$name: Configure-${CODES[code]} received")
                    // A Nak or Reject of our latest request lets the caller change its options,
                    // then a new request is sent at once.
                    adjust(code, bodyOf(received))
                    id = sendRequest()
                }
            }
        }
        return true
    }

    /** Unknown options are rejected, except those listed in [accept]. */
    private fun rejectUnknown(kind: Int, body: BlockSet, vararg accept: Int): BlockSet? {
        // Only unrecognised options end up as RawBlocks in children; the recognised ones sit in
        // first and second.
        @Suppress("UNCHECKED_CAST")
        val unknown = (body.children as List<RawBlock>).filter { (it.type.toInt() and 0xff) !in accept }
        // Null means nothing needs rejecting; otherwise a set holding just the rejected options,
        // ready for a Configure-Reject.
        return if (unknown.isEmpty()) null else optionSet(kind, *unknown.toTypedArray())
    }

    private suspend fun lcp() {
        var mruOption = true
        // Option types 2 and 5 are accepted unchanged; any other unknown option is rejected.
        negotiate("LCP", lcpBox, 2, 0xc021, "lcp_timeout", "lcp_tries",
            request = { optionSet(2, if (mruOption) ShortValueBlock().apply { value = j.currentMru } else null) },
            check = { body ->
                val reject = rejectUnknown(2, body, 2, 5)
                val auth = body.second as ChecksumBlock?
                when {
                    reject != null -> 4 to reject
                    // An authentication option the config does not allow is answered with a Nak
                    // that carries j.compressor.
                    auth != null && !((auth is FooterBlock && j.pap) || (auth is TerminatorBlock && j.mschapv2)) ->
                        3 to optionSet(2, j.compressor)

                    else -> {
                        // Overwritten by each request the server sends, so the value from the
                        // request finally acked is the one used.
                        authProtocol = auth
                        2 to body
                    }
                }
            },
            adjust = { code, body ->
                val mru = body.first as ShortValueBlock?
                if (mru != null) {
                    // A Nak supplies the server's MRU, which is adopted; a Reject removes the MRU
                    // option from later requests.
                    if (code == 3) j.currentMru = mru.value else mruOption = false
                }
            })
        log("LCP: link opened, MRU ${j.currentMru}, authentication " + when (authProtocol) {
            is FooterBlock -> "PAP"
            is TerminatorBlock -> "MS-CHAPv2"
            else -> "none"
        })
    }

    // ---- authentication ----

    private suspend fun authenticate() {
        // One timeout covers the whole exchange, however many packets it takes.
        val timeout = (config(600000, "authentication_timeout") as Int).toLong()
        val done = withTimeoutOrNull(timeout) {
            when (authProtocol) {
                is FooterBlock -> pap()
                is TerminatorBlock -> mschapv2()
            }
            true
        }
        if (done == null) throw SessionFailure("Authentication timed out")
    }

    private suspend fun pap() {
        stream.writeObject(DualFieldPacket().apply {
            flags = j.nextId()
            first = j.remoteUsername.toByteArray(Charsets.UTF_8)
            second = j.remotePassword.toByteArray(Charsets.UTF_8)
        })
        debug("PAP: Authenticate-Request sent")
        while (true) {
            val packet = authBox.receive() as ByteBuffer
            // MS-CHAP packets and codes other than Ack (2) or Nak (3) are skipped.
            if (u16(packet.array(), 6) != 0xc023) continue
            val code = packet.get(8).toInt()
            if (code != 2 && code != 3) continue
            val reply = parse("PAP") { OptionalDataPacket(if (code == 2) 0 else 1).apply { read(packet) } }
                as OptionalDataPacket? ?: continue
            val message = String(reply.data, Charsets.UTF_8)
            // A Nak is final and turns off the reconnect, since the same credentials would be
            // refused again.
            if (code == 3) throw SessionFailure("Authentication failed: $message", false)
            log("PAP: authenticated ($message)")
            return
        }
    }

    private suspend fun mschapv2() {
        val username = j.remoteUsername
        val password = j.remotePassword
        val hashName = username.substringAfterLast('\\')
        var challenge: KeyPacket? = null
        // One random 16-byte peer challenge is used for every response of this session.
        val peerChallenge = ByteArray(16).also { random.nextBytes(it) }
        var ntResponse = ByteArray(24)
        while (true) {
            val packet = authBox.receive() as ByteBuffer
            if (u16(packet.array(), 6) != 0xc223) continue
            when (packet.get(8).toInt()) {
                1 -> {
                    val received = parse("MS-CHAPv2") { KeyPacket().apply { read(packet) } } as KeyPacket? ?: continue
                    // Computed for each challenge, so a repeated challenge replaces the response
                    // that the later check uses.
                    ntResponse = MsChapV2.ntResponse(received.key, peerChallenge, hashName, password)
                    stream.writeObject(HandshakePacket().apply {
                        flags = received.flags
                        peerChallenge.copyInto(nonce)
                        ntResponse.copyInto(data)
                        extra = username.toByteArray(Charsets.UTF_8)
                    })
                    challenge = received
                    debug("MS-CHAPv2: Response sent")
                }

                3 -> {
                    // A success before any challenge is ignored, since there is no response to
                    // check it against.
                    val sent = challenge ?: continue
                    val success = parse("MS-CHAPv2") { HexTokenPacket().apply { read(packet) } } as HexTokenPacket?
                        ?: continue
                    val expected = MsChapV2.authenticatorResponse(password, ntResponse, peerChallenge, sent.key, hashName)
                    // The server must prove it knows the password as well; a mismatch fails
                    // without reconnect.
                    if (String(success.signature, Charsets.US_ASCII) != expected) {
                        throw SessionFailure("Authentication failed: the server's authenticator response does not match", false)
                    }
                    // The key is derived here so callConnected() can sign the crypto binding with
                    // it.
                    hlak = MsChapV2.hlak(password, ntResponse)
                    log("MS-CHAPv2: authenticated (${String(success.data, Charsets.UTF_8).trim()})")
                    return
                }

                4 -> {
                    val failure = parse("MS-CHAPv2") { DataPacket().apply { read(packet) } } as DataPacket? ?: continue
                    throw SessionFailure("Authentication failed: ${String(failure.data, Charsets.UTF_8)}", false)
                }
            }
        }
    }

    // ---- network protocols ----

    private suspend fun ipcp(): Boolean {
        // Asking for DNS is dropped for the rest of the negotiation if the server rejects that
        // option.
        var dnsOption = j.serverDnsIpv4
        val opened = negotiate("IPCP", ipcpBox, 0, 0x8021, "ipcp_timeout", "ipcp_tries",
            request = {
                optionSet(0, SmallBlock(3).also { j.scratchA.copyInto(it.payload) },
                    if (dnsOption) SmallBlock(0x81.toByte()).also { j.scratchC.copyInto(it.payload) } else null)
            },
            check = { body -> rejectUnknown(0, body)?.let { 4 to it } ?: (2 to body) },
            adjust = { code, body ->
                (body.first as SmallBlock?)?.let {
                    // Without the address option no IPv4 link is possible, so its rejection fails
                    // the session.
                    if (code == 4) throw SessionFailure("The server rejected the IPv4 address option")
                    it.payload.copyInto(j.scratchA)
                }
                (body.second as SmallBlock?)?.let {
                    if (code == 4) dnsOption = false else it.payload.copyInto(j.scratchC)
                }
            })
        // run() calls this only with IPv4 enabled, so a rejected IPCP ends the whole session, even
        // if IPv6 could work.
        if (!opened) throw SessionFailure("The server rejected IPCP")
        // An address still all zero after the Ack means none was assigned.
        if (j.scratchA.all { it.toInt() == 0 }) throw SessionFailure("The server gave no IPv4 address")
        log("IPCP: address ${InetAddress.getByAddress(j.scratchA).hostAddress}" +
            if (dnsOption) ", DNS ${InetAddress.getByAddress(j.scratchC).hostAddress}" else "")
        return true
    }

    private suspend fun ipv6cp(): Boolean {
        // An identifier that is still all zero is replaced by random bytes; clearing bit 0x02 of
        // the first byte turns 0x57 into 0x55, for example.
        if (j.scratchB.all { it.toInt() == 0 }) {
            random.nextBytes(j.scratchB)
            j.scratchB[0] = (j.scratchB[0].toInt() and 0xfd).toByte()
        }
        val opened = negotiate("IPV6CP", ipv6cpBox, 1, 0x8057, "ipv6cp_timeout", "ipv6cp_tries",
            request = { optionSet(1, LongBlock().also { j.scratchB.copyInto(it.payload) }) },
            check = { body -> rejectUnknown(1, body)?.let { 4 to it } ?: (2 to body) },
            adjust = { code, body ->
                (body.first as LongBlock?)?.let {
                    // Without an interface identifier IPv6 cannot work, so its rejection fails the
                    // session.
                    if (code == 4) throw SessionFailure("The server rejected the IPv6 interface identifier")
                    it.payload.copyInto(j.scratchB)
                }
            })
        // A rejected IPV6CP is not fatal: the session continues on IPv4 alone.
        if (!opened) {
            log("IPV6CP: rejected by the server, IPv6 is not used")
            return false
        }
        log("IPV6CP: interface identifier " + j.scratchB.joinToString(":") { "%02x".format(it.toInt() and 0xff) })
        return true
    }

    // ---- keepalives ----

    /** Sends an echo request of the layer [name] (keys [prefix]_echo_*) whenever the link was silent. */
    private suspend fun echo(prefix: String, name: String, send: suspend () -> Unit) {
        val timeout = (config(60000, prefix + "_echo_timeout") as Int).toLong()
        val tries = config(10, prefix + "_echo_tries") as Int
        var misses = 0
        while (true) {
            // The check runs once per timeout; with 60000 ms and 10 tries, a silent link gets a
            // request at each check and fails on the 11th silent check in a row.
            delay(timeout)
            // Any packet received within the last period resets the miss count and sends nothing.
            if (System.currentTimeMillis() - lastReceived < timeout) {
                misses = 0
                continue
            }
            // The throw fails this child and so the scope in run(), which passes the failure to
            // fail().
            if (++misses > tries) throw SessionFailure("The server does not answer $name echo")
            send()
            debug("$name: Echo-Request sent")
        }
    }

    companion object {
        /**
         * A unique object compared by identity, so it can never be confused with a real packet in
         * a channel.
         */
        private val PROTOCOL_REJECTED = Any()
        /**
         * Indexed by PPP code 1 to 4 for log messages; index 0 is unused.
         */
        private val CODES = arrayOf("", "Request", "Ack", "Nak", "Reject")

        /**
         * Reads a big-endian unsigned 16-bit value, such as the PPP protocol at offset 6.
         */
        fun u16(bytes: ByteArray, offset: Int) = ((bytes[offset].toInt() and 0xff) shl 8) or (bytes[offset + 1].toInt() and 0xff)

        /** An SSTP data packet carrying one PPP frame (address/control FF 03, protocol, information). */
        fun pppFrame(protocol: Int, information: ByteArray, offset: Int = 0, length: Int = information.size): ByteArray {
            // 0x10 in byte 0 and a zero byte 1 make it a data packet, which dispatch() recognises
            // by the clear bit in byte 1.
            val frame = ByteArray(8 + length)
            frame[0] = 0x10
            // Bytes 2 and 3 hold the total length including the 8 header bytes; a 4-byte
            // Terminate-Ack gives 12, written as 0x00 0x0C.
            frame[2] = ((8 + length) shr 8 and 0x0f).toByte()
            frame[3] = (8 + length).toByte()
            frame[4] = 0xff.toByte()
            frame[5] = 0x03
            frame[6] = (protocol shr 8).toByte()
            frame[7] = protocol.toByte()
            information.copyInto(frame, 8, offset, offset + length)
            return frame
        }
    }
}
