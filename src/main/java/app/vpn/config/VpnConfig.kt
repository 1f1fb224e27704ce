package app.vpn.config

import android.util.Base64
import app.net.ConnectionListener
import app.vpn.handler.ConnectionHandler
import codec.ChecksumBlock
import codec.FooterBlock
import codec.TerminatorBlock
import com.alvadex.sstp.MainReceiver
import com.alvadex.sstp.MainVpnService
import com.google.android.gms.internal.ads.Hd
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import java.nio.charset.Charset
import java.security.cert.Certificate
import java.util.UUID

class VpnConfig(val vpnService: MainVpnService) {
    var listener: ConnectionListener? = null

    lateinit var handler: ConnectionHandler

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
    var sequence = -1

    var currentMru: Int
    var compressor: ChecksumBlock

    val scratchA: ByteArray
    val scratchB: ByteArray
    val scratchC: ByteArray
    val scratchD: ByteArray

    init {
        // When false, the address and port come from the "ip" and "port" preferences and the
        // credentials are fixed to "vpn".
        val useEncryption = MainReceiver.getPrefValue(true, "config") as Boolean
        // -2 is Channel.BUFFERED, the library's default buffer size.
        val channel = Channel<Any>(-2)
        this.channel = channel
        reconnectTries = MainReceiver.getConfigValue(10, "reconnect_tries") as Int
        val showRemote = MainReceiver.getConfigValue(true, "show_remote") as Boolean
        var addr = MainReceiver.getConfigValue("", "remote_addr") as String
        var username = MainReceiver.getConfigValue("", "remote_username") as String
        var password = MainReceiver.getConfigValue("", "remote_password") as String

        // Stored remote values are Base64 encoded and encrypted unless shown in plain form
        remoteAddress = if (useEncryption) {
            if (!showRemote) {
                // Flag 2 is Base64.NO_WRAP; malformed Base64 makes decode throw
                // IllegalArgumentException and construction fails. The username and password below
                // are decoded the same way.
                addr = String(
                    MainReceiver.cryptData(Base64.decode(addr.toByteArray(Charset.forName("UTF-8")), 2), 'd'),
                    Charsets.UTF_8
                )
            }
            addr
        } else {
            MainReceiver.getPrefValue("219.100.37.200", "ip") as String
        }

        remotePort = if (useEncryption) {
            MainReceiver.getConfigValue(443, "remote_port") as Int
        } else {
            MainReceiver.getPrefValue(443, "port") as Int
        }

        remoteUsername = if (useEncryption) {
            if (!showRemote) {
                username = String(
                    MainReceiver.cryptData(Base64.decode(username.toByteArray(Charset.forName("UTF-8")), 2), 'd'),
                    Charsets.UTF_8
                )
            }
            username
        } else {
            "vpn"
        }

        remotePassword = if (useEncryption) {
            if (!showRemote) {
                password = String(
                    MainReceiver.cryptData(Base64.decode(password.toByteArray(Charset.forName("UTF-8")), 2), 'd'),
                    Charsets.UTF_8
                )
            }
            password
        } else {
            "vpn"
        }

        // Each cast throws ClassCastException if a stored value has another type.
        mru = MainReceiver.getConfigValue(1500, "mru") as Int
        mtu = MainReceiver.getConfigValue(1500, "mtu") as Int
        pap = MainReceiver.getConfigValue(false, "pap") as Boolean
        mschapv2 = MainReceiver.getConfigValue(false, "mschapv2") as Boolean
        ipv4 = MainReceiver.getConfigValue(false, "ipv4") as Boolean
        ipv6 = MainReceiver.getConfigValue(false, "ipv6") as Boolean
        serverDnsIpv4 = MainReceiver.getConfigValue(false, "server_dns_ipv4") as Boolean
        serverDnsIpv6 = MainReceiver.getConfigValue(false, "server_dns_ipv6") as Boolean
        customDns = MainReceiver.getConfigValue(true, "custom_dns") as Boolean
        secret = ByteArray(32)
        // A fresh random UUID for each instance, so every VpnConfig gets its own id.
        uuid = UUID.randomUUID().toString()
        mutex = Mutex()
        // Starts at the configured MRU; because it is a var, it can be changed later without
        // altering mru.
        currentMru = mru
        // MS-CHAPv2 selects TerminatorBlock; every other setting uses FooterBlock.
        compressor = if (mschapv2) TerminatorBlock() else FooterBlock()
        scratchA = ByteArray(4)
        scratchB = ByteArray(8)
        scratchC = ByteArray(4)
        scratchD = ByteArray(8)
    }

    /**
     * Ids are taken under the mutex so concurrent callers never get the same one. sequence starts
     * at -1, so the first id is 0; after 127 the Byte wraps to -128.
     */
    suspend fun nextId(): Byte {
        mutex.lock()
        try {
            return (++sequence).toByte()
        } finally {
            mutex.unlock(null)
        }
    }
}
