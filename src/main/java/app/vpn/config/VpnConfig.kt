/*
 * Holds the settings and per-session state of one VPN connection, read from stored configuration
 * when it is constructed. A stored flag picks where the server address, port and credentials come
 * from: either the config keys, decoded when not shown in plain form, or preferences with fixed
 * fallbacks. The remaining protocol options always come from config keys with defaults. Runtime
 * parts such as the message channel, traffic counters, handler and a mutex-guarded id sequence are
 * shared by whatever code holds this instance.
 */
package app.vpn.config

import android.util.Base64
import app.net.ConnectionListener
import app.vpn.handler.ConnectionHandler
import codec.ChecksumBlock
import codec.FooterBlock
import codec.TerminatorBlock
import app.vpn.util.VpnUtils
import com.alvadex.sstp.MainVpnService
import com.google.android.gms.internal.ads.Hd
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.Dispatchers
import java.nio.charset.Charset
import java.security.cert.Certificate
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.CoroutineContext

class VpnConfig(val vpnService: MainVpnService) {
    var listener: ConnectionListener? = null
    /**
     * Alias of listener: reading or writing either one reads or changes the same value.
     */
    var logger: ConnectionListener?
        get() = listener
        set(value) {
            listener = value
        }

    // Context the session coroutine is launched with.
    var dispatcher: CoroutineContext = Dispatchers.IO
    val traffic = Traffic()

    /**
     * Must be assigned before first use; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var handler: ConnectionHandler

    /**
     * A buffered channel, so senders suspend only once the default buffer is full.
     */
    val channel: Channel<Any>

    var reconnectTries = 0

    val remoteAddress: String
    val remotePort: Int
    val remoteUsername: String
    val remotePassword: String

    var ad: Hd? = null
    var interstitial: Hd? = null
    var counter: Byte = 0

    val mru: Int
    val mtu: Int
    val pap: Boolean
    val mschapv2: Boolean
    val ipv4: Boolean
    val ipv6: Boolean
    val serverDnsIpv4: Boolean
    val serverDnsIpv6: Boolean
    val customDns: Boolean
    val secret: ByteArray
    val uuid: String

    var certificate: Certificate? = null
    val mutex: Mutex
    /**
     * Starts at -1 so the first id returned by nextId is 0.
     */
    var sequence = -1

    var currentMru: Int
    var compressor: ChecksumBlock

    val scratchA: ByteArray
    val scratchB: ByteArray
    val scratchC: ByteArray
    val scratchD: ByteArray

    init {
        // When true, the address, port and credentials come from config keys; when false, the
        // address and port come from preference keys and both credentials get a fixed value.
        val useConfig = VpnUtils.getPrefValue(true, "config") as Boolean
        channel = Channel<Any>(Channel.BUFFERED)
        reconnectTries = VpnUtils.getConfigValue(10, "reconnect_tries") as Int
        val showRemote = VpnUtils.getConfigValue(true, "show_remote") as Boolean
        var addr = VpnUtils.getConfigValue("", "remote_addr") as String
        var username = VpnUtils.getConfigValue("", "remote_username") as String
        var password = VpnUtils.getConfigValue("", "remote_password") as String

        // Stored remote values are Base64 encoded and encrypted unless shown in plain form
        remoteAddress = if (useConfig) {
            if (!showRemote) {
                // Malformed Base64 makes decode throw
                // IllegalArgumentException and construction fails. The username and password below
                // are decoded the same way.
                addr = String(
                    VpnUtils.cryptData(Base64.decode(addr.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP), 'd'),
                    Charsets.UTF_8
                )
            }
            addr
        } else {
            VpnUtils.getPrefValue("219.100.37.200", "ip") as String
        }

        remotePort = if (useConfig) {
            VpnUtils.getConfigValue(443, "remote_port") as Int
        } else {
            VpnUtils.getPrefValue(443, "port") as Int
        }

        remoteUsername = if (useConfig) {
            if (!showRemote) {
                username = String(
                    VpnUtils.cryptData(Base64.decode(username.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP), 'd'),
                    Charsets.UTF_8
                )
            }
            username
        } else {
            "vpn"
        }

        remotePassword = if (useConfig) {
            if (!showRemote) {
                password = String(
                    VpnUtils.cryptData(Base64.decode(password.toByteArray(Charset.forName("UTF-8")), Base64.NO_WRAP), 'd'),
                    Charsets.UTF_8
                )
            }
            password
        } else {
            "vpn"
        }

        mru = VpnUtils.getConfigValue(1500, "mru") as Int
        mtu = VpnUtils.getConfigValue(1500, "mtu") as Int
        pap = VpnUtils.getConfigValue(false, "pap") as Boolean
        mschapv2 = VpnUtils.getConfigValue(false, "mschapv2") as Boolean
        ipv4 = VpnUtils.getConfigValue(false, "ipv4") as Boolean
        ipv6 = VpnUtils.getConfigValue(false, "ipv6") as Boolean
        serverDnsIpv4 = VpnUtils.getConfigValue(false, "server_dns_ipv4") as Boolean
        serverDnsIpv6 = VpnUtils.getConfigValue(false, "server_dns_ipv6") as Boolean
        customDns = VpnUtils.getConfigValue(true, "custom_dns") as Boolean
        secret = ByteArray(32)
        // A new random id is made for each instance, so a recreated config gets a different uuid.
        uuid = UUID.randomUUID().toString()
        mutex = Mutex()
        currentMru = mru
        // The mschapv2 option alone decides which block type is used.
        compressor = if (mschapv2) TerminatorBlock() else FooterBlock()
        scratchA = ByteArray(4)
        scratchB = ByteArray(8)
        scratchC = ByteArray(4)
        scratchD = ByteArray(8)
    }

    /**
     * Returns the next sequence value as a byte, and the mutex keeps concurrent callers from
     * getting the same id. The byte conversion wraps, so after 127 the value 128 becomes -128.
     */
    suspend fun nextId(): Byte {
        mutex.lock()
        try {
            return (++sequence).toByte()
        } finally {
            // Runs in finally so the lock is released even if the body throws.
            mutex.unlock(null)
        }
    }

    // Bytes sent and received over TLS (layer 1) and through the VPN interface (layer 2).
    class Traffic {
        /**
         * The counters start at zero and are atomic, so several coroutines can add to them without
         * a lock.
         */
        val layer1Sent = AtomicLong()
        val layer1Received = AtomicLong()
        val layer2Sent = AtomicLong()
        val layer2Received = AtomicLong()
    }
}
