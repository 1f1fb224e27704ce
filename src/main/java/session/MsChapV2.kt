/*
 * Computes the client side of MS-CHAPv2 from the username, the password and the two challenges.
 * challengeHash feeds both ntResponse, which yields the 24-byte response, and
 * authenticatorResponse, which yields the expected "S=" string. The hash of the password hash,
 * together with the same NT response, also yields the 32-byte HLAK in hlak. compoundMac then keys
 * its HMAC with that HLAK, so hlak must run with the same password and NT response that were sent.
 */
package session

import app.util.AppHelpers
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** MS-CHAPv2 (RFC 2759), its MPPE master keys (RFC 3079) and the SSTP crypto binding (MS-SSTP). */
object MsChapV2 {
    /**
     * These ASCII constants are hashed as fixed inputs; changing any byte changes every derived
     * value, and the server's values would no longer match.
     */
    private val AUTH_MAGIC1 = "Magic server to client signing constant".toByteArray(Charsets.US_ASCII)
    private val AUTH_MAGIC2 = "Pad to make it do more than one iteration".toByteArray(Charsets.US_ASCII)
    private val MPPE_MAGIC1 = "This is the MPPE Master Key".toByteArray(Charsets.US_ASCII)
    private val MPPE_MAGIC2 =
        "On the client side, this is the send key; on the server side, it is the receive key.".toByteArray(Charsets.US_ASCII)
    private val MPPE_MAGIC3 =
        "On the client side, this is the receive key; on the server side, it is the send key.".toByteArray(Charsets.US_ASCII)
    private val CMK_SEED = "SSTP inner method derived CMK".toByteArray(Charsets.US_ASCII)

    /**
     * The parts are hashed in order as one input, so digest(alg, a, b) equals the digest of a
     * followed directly by b.
     */
    fun digest(algorithm: String, vararg parts: ByteArray): ByteArray =
        MessageDigest.getInstance(algorithm).run {
            parts.forEach { update(it) }
            digest()
        }

    /**
     * The key spec takes the Mac algorithm's own name, and HMAC accepts a key of any length.
     */
    fun hmac(algorithm: String, key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance(algorithm).run {
            init(SecretKeySpec(key, algorithm))
            doFinal(data)
        }

    /** NtPasswordHash: MD4 of the UTF-16LE password. */
    fun ntPasswordHash(password: String): ByteArray =
        AppHelpers.computeHash(password.toByteArray(Charsets.UTF_16LE))

    /**
     * SHA-1 over the peer challenge, then the authenticator challenge, then the username, cut to 8
     * bytes: the single DES block that ntResponse encrypts.
     */
    fun challengeHash(peerChallenge: ByteArray, authChallenge: ByteArray, username: String): ByteArray =
        digest("SHA-1", peerChallenge, authChallenge, username.toByteArray(Charsets.UTF_8)).copyOf(8)

    /** GenerateNTResponse: three DES blocks keyed by the zero-padded password hash. */
    fun ntResponse(authChallenge: ByteArray, peerChallenge: ByteArray, username: String, password: String): ByteArray {
        val challenge = challengeHash(peerChallenge, authChallenge, username)
        // The 16-byte MD4 hash is zero-padded to 21 bytes so that it splits into three 7-byte DES
        // keys.
        val zHash = ntPasswordHash(password).copyOf(21)
        val response = ByteArray(24)
        // Key i is bytes 7i to 7i+6 of the padded hash, and its output fills bytes 8i to 8i+7; for
        // example, i = 2 takes bytes 14 to 20 and fills 16 to 23.
        for (i in 0 until 3) {
            des(zHash.copyOfRange(i * 7, i * 7 + 7), challenge).copyInto(response, i * 8)
        }
        return response
    }

    /**
     * Spreads the 56 key bits over 8 bytes, placing the next seven bits in the top seven bits of
     * each byte; bit 0 is the DES parity position.
     */
    private fun des(key7: ByteArray, block: ByteArray): ByteArray {
        val key = ByteArray(8)
        key[0] = (key7[0].toInt() and 0xfe).toByte()
        for (i in 1 until 7) {
            // Byte i takes the low i bits of key7[i-1] followed by the high bits of key7[i]. For
            // example, for i = 1, bit 0 of key7[0] lands in bit 7 and key7[1] shifted right by 1
            // fills the rest.
            key[i] = (((key7[i - 1].toInt() and 0xff) shl (8 - i)) or ((key7[i].toInt() and 0xff) ushr i)).toByte()
        }
        key[7] = (key7[6].toInt() shl 1).toByte()
        // With ECB and no padding, the 8-byte challenge block encrypts to exactly 8 bytes.
        val cipher = Cipher.getInstance("DES/ECB/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "DES"))
        return cipher.doFinal(block)
    }

    /** GenerateAuthenticatorResponse: "S=" and 40 upper-case hex digits. */
    fun authenticatorResponse(
        password: String, ntResponse: ByteArray, peerChallenge: ByteArray, authChallenge: ByteArray, username: String
    ): String {
        // This is the MD4 of the 16-byte password hash, which hlak also starts from.
        val hashHash = AppHelpers.computeHash(ntPasswordHash(password))
        val first = digest("SHA-1", hashHash, ntResponse, AUTH_MAGIC1)
        val second = digest("SHA-1", first, challengeHash(peerChallenge, authChallenge, username), AUTH_MAGIC2)
        // Each of the 20 SHA-1 bytes becomes two upper-case hex digits; the mask stops a negative
        // byte from formatting as eight digits.
        return "S=" + second.joinToString("") { "%02X".format(it.toInt() and 0xff) }
    }

    /** The HLAK: the client's MPPE MasterSendKey followed by its MasterReceiveKey. */
    fun hlak(password: String, ntResponse: ByteArray): ByteArray {
        val hashHash = AppHelpers.computeHash(ntPasswordHash(password))
        // The master key is the first 16 bytes of SHA-1 over the hash hash, the NT response and
        // the first MPPE constant.
        val masterKey = digest("SHA-1", hashHash, ntResponse, MPPE_MAGIC1).copyOf(16)
        val pad2 = ByteArray(40) { 0xf2.toByte() }
        // The constant is hashed between 40 zero bytes and 40 0xf2 bytes. MAGIC2 gives the
        // client's send key and MAGIC3 its receive key, so the result is send followed by receive,
        // 32 bytes.
        val send = digest("SHA-1", masterKey, ByteArray(40), MPPE_MAGIC2, pad2).copyOf(16)
        val receive = digest("SHA-1", masterKey, ByteArray(40), MPPE_MAGIC3, pad2).copyOf(16)
        return send + receive
    }

    /**
     * The Compound MAC of a Call Connected packet whose MAC field is zero: CMK = HMAC(HLAK, seed || length (2 bytes,
     * little endian) || 0x01), then HMAC(CMK, packet), padded to 32 bytes. SHA-256 for hash protocol 2, else SHA-1.
     */
    fun compoundMac(sha256: Boolean, hlak: ByteArray, packet: ByteArray): ByteArray {
        val algorithm = if (sha256) "HmacSHA256" else "HmacSHA1"
        // The seed is followed by the output length as 2 little-endian bytes and then 0x01; for
        // SHA-1 the bytes 20, 0, 1 are appended.
        val seed = CMK_SEED + byteArrayOf(if (sha256) 32 else 20, 0, 1)
        val cmk = hmac(algorithm, hlak, seed)
        // A 20-byte SHA-1 MAC gets 12 zero bytes to fill the 32-byte field, while a SHA-256 MAC
        // already fills it.
        return hmac(algorithm, cmk, packet).copyOf(32)
    }
}
