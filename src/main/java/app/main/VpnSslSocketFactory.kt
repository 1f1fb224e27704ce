/*
 * Builds the TLS sockets for the VPN connection. Each createSocket overload takes a socket from a
 * lazily built SSLSocketFactory and narrows its enabled protocols. The class is also the
 * X509TrustManager handed to that SSLContext, so checkServerTrusted decides whether a server chain
 * is accepted, either against the system store or against a keyStore loaded from a configured
 * certificate file. Most choices are read from VpnUtils.getConfigValue at call time;
 * customCertificate and protocols are read once at construction. As a HandshakeCompletedListener,
 * it sets the socket timeout and broadcasts a handshake log while the service is in the CONNECT
 * state.
 */
package app.main

import android.annotation.SuppressLint
import android.content.Intent
import android.net.SSLCertificateSocketFactory
import android.net.Uri
import android.os.Build
import android.util.Base64
import androidx.core.net.toFile
import app.vpn.util.VpnUtils
import com.alvadex.sstp.MainVpnService
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayInputStream
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException
import java.security.KeyStore
import java.security.cert.CertPathValidator
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.X509Certificate
import javax.net.ssl.ExtendedSSLSession
import javax.net.ssl.HandshakeCompletedEvent
import javax.net.ssl.HandshakeCompletedListener
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManager
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * handshakeTimeout goes to the platform factory and is reused for the insecure factory in
 * obtainSocketFactory. vpnService supplies the remote address used for SNI and hostname checks,
 * and it receives the log broadcasts.
 */
class VpnSslSocketFactory(private val handshakeTimeout: Int, private val vpnService: MainVpnService) :
    SSLCertificateSocketFactory(handshakeTimeout), X509TrustManager, HandshakeCompletedListener {

    /**
     * Assigned once by obtainSocketFactory and reused afterwards. It stays null when ssl_version
     * is "Default", because that path returns the platform default without caching it.
     */
    private var sslSocketFactory: SSLSocketFactory? = null
    /**
     * Set only by obtainSocketFactory when ssl_version is not "Default". getSslContext and
     * handshakeCompleted dereference it with !!, so they expect a socket to have been made through
     * the custom context first.
     */
    private var sslContext: SSLContext? = null
    /**
     * Read once when the object is built, so a later change to the setting does not affect this
     * instance.
     */
    private val customCertificate = VpnUtils.getConfigValue(false, "custom_certificate") as Boolean
    /**
     * Holds every protocol the default SSLContext supports. restrictProtocols enables exactly this
     * list, and getProtocolList returns the same mutable list.
     */
    private val protocols = ArrayList(SSLContext.getDefault().supportedSSLParameters.protocols.asList())
    /**
     * Holds the certificate from certificate_file once it has been loaded. While it is null,
     * checkServerTrusted falls back to the system store and the manager setters initialise their
     * factories with null.
     */
    var keyStore: KeyStore? = null

    companion object {
        /**
         * Converts each string to its bytes for the NPN/ALPN setters, which take byte arrays. For
         * example, ["h2", "http/1.1"] gives two arrays of 2 and 8 bytes.
         */
        fun toByteArrays(ss: Array<String>) = Array(ss.size) { ss[it].toByteArray() }
    }

    /**
     * Replaces the socket's enabled protocols with the whole list, but only when at least one
     * protocol the socket supports appears in that list. Otherwise the socket keeps its own
     * defaults.
     */
    private fun restrictProtocols(socket: Socket) {
        val isSslSocket = socket is SSLSocket
        val sslSocket = socket as SSLSocket
        var supportsListedProtocol = false
        // Stops at the first match, because one shared protocol is enough to install the full
        // list.
        for (protocol in sslSocket.supportedProtocols) {
            if (protocols.contains(protocol)) {
                supportsListedProtocol = true
                break
            }
        }
        if (isSslSocket and supportsListedProtocol) {
            sslSocket.enabledProtocols = protocols.toTypedArray()
        }
    }

    /**
     * The only test applied to a client chain is the date check: with check_validity on, a
     * certificate outside its validity period makes checkValidity throw.
     */
    @Suppress("CustomX509TrustManager")
    @SuppressLint("CustomX509Trust", "TrustAllX509TrustManager")
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        chain?.forEach { cert ->
            if (VpnUtils.getConfigValue(false, "check_validity") as Boolean) {
                cert.checkValidity()
            }
        }
    }

    /**
     * All three checks run only when check_validity is on: the whole chain against the system
     * store when keyStore is null, each certificate through PKIX when keyStore is set, and each
     * certificate's dates. With check_validity off, the method returns normally and the chain is
     * accepted.
     */
    @SuppressLint("CustomX509Trust")
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        val checkValidity = VpnUtils.getConfigValue(false, "check_validity") as Boolean
        // with checks on and no custom certificate, the chain must lead to one the system trusts
        if (keyStore == null && checkValidity) {
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                // init(null) makes the factory fall back to the platform's default key store.
                init(null as KeyStore?)
            }.trustManagers.filterIsInstance<X509TrustManager>().first().checkServerTrusted(chain, authType)
        }
        chain?.forEach { cert ->
            if (keyStore != null && checkValidity) {
                // Every certificate in the chain, not only the leaf, is validated as a one-element
                // path. It therefore passes only when an anchor in keyStore verifies it directly.
                CertPathValidator.getInstance("PKIX").validate(
                    CertificateFactory.getInstance("X509").generateCertPath(listOf(cert)),
                    PKIXParameters(keyStore!!).apply {
                        // Revocation checking is off, so no CRL or OCSP lookup is made. The policy
                        // flags are set to their permissive values.
                        isRevocationEnabled = false
                        isExplicitPolicyRequired = false
                        isAnyPolicyInhibited = false
                        isPolicyMappingInhibited = false
                        policyQualifiersRejected = false
                    }
                )
            }
            if (checkValidity) {
                cert.checkValidity()
            }
        }
    }

    /**
     * Both cipher-suite queries build the underlying factory on first use, which reads the
     * settings at that moment.
     */
    override fun getDefaultCipherSuites(): Array<String> {
        return obtainSocketFactory().defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return obtainSocketFactory().supportedCipherSuites
    }

    /**
     * The hostname passed in is ignored; this override takes the SNI value from serverName()
     * instead.
     */
    override fun setHostname(socket: Socket?, hostname: String?) {
        super.setHostname(socket, serverName())
    }

    /** The SNI: the "sni" setting (stored encrypted unless show_sni), or the server's address when it is empty. */
    fun serverName(): String {
        var sni = VpnUtils.getConfigValue("", "sni") as String
        sni = if (sni.isEmpty()) {
            vpnService.vpnConnection.remoteAddress
        } else if (!(VpnUtils.getConfigValue(true, "show_sni") as Boolean)) {
            // The stored text is Base64-decoded and run through VpnUtils.cryptData with 'd'. The
            // resulting bytes become the SNI string.
            String(VpnUtils.cryptData(Base64.decode(sni.toByteArray(), Base64.NO_WRAP), 'd'))
        } else {
            sni
        }
        return sni
    }

    /**
     * The argument is ignored. The list comes from the npn setting split on single spaces, with
     * "spdy/3.1" as the default; a double space would produce an empty entry.
     */
    override fun setNpnProtocols(npnProtocols: Array<out ByteArray>?) {
        super.setNpnProtocols(
            toByteArrays(
                (VpnUtils.getConfigValue("spdy/3.1", "npn") as String)
                    .split(" ")
                    .toTypedArray()
            )
        )
    }

    /**
     * Every createSocket overload follows the same two steps: take the socket from
     * obtainSocketFactory, then run restrictProtocols on it.
     */
    override fun createSocket(): Socket {
        val socket = obtainSocketFactory().createSocket()
        restrictProtocols(socket)
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(socket: Socket?, host: String?, port: Int, autoClose: Boolean): Socket {
        // Layers TLS over an already connected socket. autoClose decides whether closing the TLS
        // socket also closes the underlying one.
        val s = obtainSocketFactory().createSocket(socket, host, port, autoClose)
        restrictProtocols(s)
        return s
    }

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String?, port: Int): Socket {
        val socket = obtainSocketFactory().createSocket(host, port)
        restrictProtocols(socket)
        return socket
    }

    @Throws(IOException::class, UnknownHostException::class)
    override fun createSocket(host: String?, port: Int, localHost: InetAddress?, localPort: Int): Socket {
        val socket = obtainSocketFactory().createSocket(host, port, localHost, localPort)
        restrictProtocols(socket)
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress?, port: Int): Socket {
        val socket = obtainSocketFactory().createSocket(host, port)
        restrictProtocols(socket)
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress?, port: Int, localAddress: InetAddress?, localPort: Int): Socket {
        val socket = obtainSocketFactory().createSocket(address, port, localAddress, localPort)
        restrictProtocols(socket)
        return socket
    }

    /**
     * The argument is ignored. Trust managers are built from keyStore (the system store when it is
     * null) and are passed on only when check_validity or customCertificate is on; otherwise null
     * is passed to the platform factory.
     */
    override fun setTrustManagers(trustManager: Array<out TrustManager>?) {
        val checkValidity = VpnUtils.getConfigValue(false, "check_validity") as Boolean
        super.setTrustManagers(
            TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                init(keyStore)
            }.run {
                if (checkValidity || customCertificate) {
                    trustManagers
                } else null
            }
        )
    }

    /**
     * Follows the same pattern as setTrustManagers for key managers, using the empty password that
     * obtainSocketFactory also uses for the PKCS12 store.
     */
    override fun setKeyManagers(managers: Array<out KeyManager>?) {
        val checkValidity = VpnUtils.getConfigValue(false, "check_validity") as Boolean
        super.setKeyManagers(
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply {
                init(keyStore, CharArray(0))
            }.run {
                if (checkValidity || customCertificate) {
                    keyManagers
                } else null
            }
        )
    }

    /**
     * The session_tickets setting (default true) replaces the caller's flag.
     */
    override fun setUseSessionTickets(socket: Socket?, useSessionTickets: Boolean) {
        super.setUseSessionTickets(socket, VpnUtils.getConfigValue(true, "session_tickets") as Boolean)
    }

    override fun getNpnSelectedProtocol(socket: Socket?) =
        super.getNpnSelectedProtocol(socket)

    /**
     * Offers an empty issuer list.
     */
    override fun getAcceptedIssuers() = arrayOf<X509Certificate>()

    /**
     * Throws NullPointerException until obtainSocketFactory has built a context, and it keeps
     * throwing when ssl_version is "Default".
     */
    fun getSslContext() = sslContext!!

    /**
     * Returns the same instance that restrictProtocols applies, so changes a caller makes to it
     * reach sockets created later.
     */
    fun getProtocolList() = protocols

    /**
     * Builds the factory in a fixed order: choose the context protocol, optionally load client
     * keys and a CA certificate, init the context with this object as its trust manager, then pick
     * the factory by the certificate setting. The result is cached, so settings changed later are
     * not seen.
     */
    private fun obtainSocketFactory(): SSLSocketFactory {
        if (sslSocketFactory == null) {
            val sslVersion = VpnUtils.getConfigValue("Auto", "ssl_version") as String
            if (sslVersion == "Default") return SSLSocketFactory.getDefault() as SSLSocketFactory
            // "Auto" maps to the generic "TLS" context. Any other value, such as "TLSv1.2", is
            // passed straight to getInstance, which throws NoSuchAlgorithmException for names the
            // platform lacks.
            sslContext = SSLContext.getInstance(
                when (sslVersion) {
                    "Auto" -> "TLS"
                    else -> sslVersion
                }
            )
            // Client keys come from pkcs12_file with an empty password. Without customCertificate,
            // or when that file is missing, keyManager is null and keyStore stays unset.
            val keyManager = if (customCertificate) {
                val certificateFile = VpnUtils.getConfigValue("Find", "certificate_file") as String
                val pkcs12File = VpnUtils.getConfigValue("Find", "pkcs12_file") as String
                val ks = KeyStore.getInstance("PKCS12")
                val file = Uri.parse("file://$pkcs12File").toFile()
                if (file.exists()) {
                    ks.load(BufferedInputStream(FileInputStream(file)), CharArray(0))
                    KeyManagerFactory.getInstance("X509").apply {
                        init(ks, CharArray(0))
                    }.keyManagers.also {
                        // The CA certificate is read only inside the PKCS12 branch, so keyStore is
                        // set only when both files exist. The also block returns the key managers
                        // unchanged.
                        val content = Uri.parse("file://$certificateFile").toFile()
                        if (content.exists()) {
                            val cert = CertificateFactory.getInstance("X.509")
                                .generateCertificate(
                                    ByteArrayInputStream(
                                        BufferedReader(
                                            InputStreamReader(
                                                BufferedInputStream(
                                                    FileInputStream(
                                                        content
                                                    )
                                                )
                                            )
                                        ).use {
                                            // The whole file is read as text and then split back
                                            // into lines, so the armor filter below can work line
                                            // by line. Any line containing "--" is dropped.
                                            it.readText()
                                        }
                                            .toByteArray()
                                            .let {
                                                ByteArrayInputStream(it).bufferedReader()
                                            }
                                            // Drop the PEM armor lines, keep the Base64 body
                                            .useLines { lines ->
                                                lines.filterNot {
                                                    it.contains("--")
                                                }
                                                    .fold(StringBuilder()) { st, v ->
                                                        st.append(v)
                                                    }
                                                    .toString()
                                            }
                                            .let {
                                                // The joined Base64 body decodes to the DER bytes
                                                // that generateCertificate parses.
                                                Base64.decode(it, Base64.DEFAULT)
                                            }
                                    )
                                ) as X509Certificate
                            // load(null) creates an empty in-memory store of the default type. It
                            // holds this one certificate under its subject name, and
                            // checkServerTrusted and both manager setters read it.
                            keyStore = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                                load(null)
                                setCertificateEntry(cert.subjectX500Principal.name, cert)
                            }
                        }
                    }
                } else null
            } else null
            // This object is the sole trust manager, so handshakes through this context call
            // checkServerTrusted above. Passing null for SecureRandom selects the default source.
            sslContext!!.init(keyManager, arrayOf(this), null)
            // The certificate setting chooses the factory: 0 uses the context just built, and 1
            // uses the platform's insecure factory configured below.
            sslSocketFactory = when (VpnUtils.getConfigValue(0, "certificate") as Int) {
                0 -> {
                    sslContext!!.socketFactory
                }

                1 -> {
                    @Suppress("DEPRECATION")
                    val insecure =
                        SSLCertificateSocketFactory.getInsecure(handshakeTimeout, null) as SSLCertificateSocketFactory
                    insecure.apply {
                        // The setters are found by name, with the parameter type taken from
                        // toByteArrays(arrayOf()).javaClass, which is the byte[][] class. The
                        // lists come from the alpn and npn settings split on spaces.
                        javaClass.getDeclaredMethod("setAlpnProtocols", toByteArrays(arrayOf()).javaClass)
                            .invoke(
                                this, toByteArrays(
                                    (VpnUtils.getConfigValue("h2 http/1.1", "alpn") as String)
                                        .split(" ")
                                        .toTypedArray()
                                )
                            )
                        javaClass.getDeclaredMethod("setNpnProtocols", toByteArrays(arrayOf()).javaClass)
                            .invoke(
                                this, toByteArrays(
                                    (VpnUtils.getConfigValue("spdy/3.1", "npn") as String)
                                        .split(" ")
                                        .toTypedArray()
                                )
                            )
                        // Inside apply, these calls reach the insecure factory, not this class's
                        // overrides. It gets no key managers and this object as its trust manager,
                        // so checkServerTrusted still decides acceptance.
                        setKeyManagers(null)
                        setTrustManagers(arrayOf(this@VpnSslSocketFactory))
                    }
                }

                else -> {
                    null
                }
            }
        }
        return sslSocketFactory!!
    }

    /**
     * Collects supported and enabled protocols, the session protocol, the cipher and the provider
     * into one log. Any exception in the try block is printed, and whatever was logged up to that
     * point is still broadcast below.
     */
    override fun handshakeCompleted(event: HandshakeCompletedEvent?) {
        val logs = StringBuilder()
        val socketOptionTimeout = VpnUtils.getConfigValue(900000, "socket_option_timeout") as Int
        if (event != null) {
            try {
                val socket = event.socket
                // soTimeout is in milliseconds, so the default of 900000 allows 15 minutes without
                // data before a read throws SocketTimeoutException.
                socket.soTimeout = socketOptionTimeout
                logs.append("Supported protocols:\n")
                // Joins the entries with ", " and adds no trailing separator, giving for example
                // "TLSv1.2, TLSv1.3".
                socket.supportedProtocols.iterator().run {
                    while (hasNext()) {
                        logs.append(next())
                        if (hasNext()) {
                            logs.append(", ")
                        }
                    }
                }
                logs.append("\nEnabled protocols:\n")
                socket.enabledProtocols.iterator().run {
                    while (hasNext()) {
                        logs.append(next())
                        if (hasNext()) {
                            logs.append(", ")
                        }
                    }
                }
                val session = socket.session
                val sni = serverName()
                val verifyHostname = VpnUtils.getConfigValue(false, "verify_hostname") as Boolean
                // The remote address, not the SNI, is checked against the session's peer
                // certificate by the platform's default verifier.
                if (verifyHostname) {
                    if (!HttpsURLConnection.getDefaultHostnameVerifier()
                            .verify(vpnService.vpnConnection.remoteAddress, session)
                    ) {
                        // the listener cannot stop the handshake: closing the socket ends the connection
                        socket.close()
                        throw Exception("Failed to verify the hostname")
                    }
                }
                // Requested server names are logged only on API 24 and up, where
                // ExtendedSSLSession exposes them, and only in the CONNECT state. With show_sni
                // false, each name is masked as *****.
                if (sni != "") {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        if (vpnService.state == "CONNECT") {
                            if (session is ExtendedSSLSession) {
                                session.requestedServerNames?.let { serverNames ->
                                    for (name in serverNames) {
                                        vpnService.sendBroadcast(
                                            Intent("UPDATE").putExtra(
                                                "LOG",
                                                "SNIServerName: ${
                                                    if (VpnUtils.getConfigValue(
                                                            true,
                                                            "show_sni"
                                                        ) as Boolean
                                                    ) String(
                                                        name.encoded
                                                    ) else "*****"
                                                }"
                                            )
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                logs.append("\nUsing protocol: ${event.session.protocol}")
                logs.append("\nUsing cipher: ${session.cipherSuite}")
                // sslContext!! throws when no context was built, as with ssl_version "Default".
                // The catch then leaves the provider line out of the log.
                logs.append("\nProvider: ${sslContext!!.provider.info}")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Both broadcasts are sent only in the CONNECT state. They still go out when event was
        // null or an exception cut the log short, so the log may be empty or partial.
        vpnService.let { sstpService ->
            if (sstpService.state == "CONNECT") {
                sstpService.sendBroadcast(
                    Intent("UPDATE")
                        .putExtra("LOG", "Handshake Completed")
                )
                sstpService.sendBroadcast(
                    Intent("UPDATE")
                        .putExtra("LOG", logs.toString())
                )
            }
        }
    }
}
