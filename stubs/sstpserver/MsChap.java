/*
 * Test stand-in (not part of the app): the key math of the SSTP server stand-in SstpServer.
 * MS-CHAPv2 (RFC 2759), MPPE master keys (RFC 3079 section 3) and the MS-SSTP crypto binding (CMK, Compound MAC),
 * written from the specs with JDK classes only. The JDK has no public MD4, so a small one is here.
 */
package sstpserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class MsChap {
    private MsChap() {
    }

    /** MD4 (RFC 1320). */
    static byte[] md4(byte[] msg) {
        int n = msg.length;
        int padded = ((n + 8) / 64 + 1) * 64;
        byte[] m = Arrays.copyOf(msg, padded);
        m[n] = (byte) 0x80;
        long bits = (long) n * 8;
        for (int i = 0; i < 8; i++) m[padded - 8 + i] = (byte) (bits >>> (8 * i));
        int[] h = {0x67452301, 0xefcdab89, 0x98badcfe, 0x10325476};
        int[] order2 = {0, 4, 8, 12, 1, 5, 9, 13, 2, 6, 10, 14, 3, 7, 11, 15};
        int[] order3 = {0, 8, 4, 12, 2, 10, 6, 14, 1, 9, 5, 13, 3, 11, 7, 15};
        int[][] shifts = {{3, 7, 11, 19}, {3, 5, 9, 13}, {3, 9, 11, 15}};
        int[] x = new int[16];
        for (int off = 0; off < padded; off += 64) {
            for (int i = 0; i < 16; i++) {
                int p = off + i * 4;
                x[i] = (m[p] & 0xff) | (m[p + 1] & 0xff) << 8 | (m[p + 2] & 0xff) << 16 | (m[p + 3] & 0xff) << 24;
            }
            int a = h[0], b = h[1], c = h[2], d = h[3];
            for (int i = 0; i < 48; i++) {
                int round = i / 16, f, k;
                if (round == 0) {
                    f = (b & c) | (~b & d);
                    k = x[i];
                } else if (round == 1) {
                    f = ((b & c) | (b & d) | (c & d)) + 0x5A827999;
                    k = x[order2[i - 16]];
                } else {
                    f = (b ^ c ^ d) + 0x6ED9EBA1;
                    k = x[order3[i - 32]];
                }
                int t = Integer.rotateLeft(a + f + k, shifts[round][i % 4]);
                a = d;
                d = c;
                c = b;
                b = t;
            }
            h[0] += a;
            h[1] += b;
            h[2] += c;
            h[3] += d;
        }
        byte[] out = new byte[16];
        for (int i = 0; i < 16; i++) out[i] = (byte) (h[i / 4] >>> (8 * (i % 4)));
        return out;
    }

    static byte[] sha1(byte[]... parts) {
        return digest("SHA-1", parts);
    }

    static byte[] digest(String alg, byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance(alg);
            for (byte[] p : parts) md.update(p);
            return md.digest();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] hmac(String alg, byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance(alg);
            mac.init(new SecretKeySpec(key, alg));
            for (byte[] p : parts) mac.update(p);
            return mac.doFinal();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** RFC 2759 NtPasswordHash: MD4 of the UTF-16LE password. */
    static byte[] ntPasswordHash(String password) {
        return md4(password.getBytes(StandardCharsets.UTF_16LE));
    }

    /** RFC 2759 ChallengeHash: first 8 bytes of SHA-1(PeerChallenge || AuthenticatorChallenge || UserName). */
    static byte[] challengeHash(byte[] peerChallenge, byte[] authChallenge, String userName) {
        return Arrays.copyOf(sha1(peerChallenge, authChallenge, userName.getBytes(StandardCharsets.UTF_8)), 8);
    }

    /** RFC 2759 GenerateNTResponse: 24 bytes. */
    static byte[] ntResponse(byte[] authChallenge, byte[] peerChallenge, String userName, String password) {
        byte[] challenge = challengeHash(peerChallenge, authChallenge, userName);
        byte[] z = Arrays.copyOf(ntPasswordHash(password), 21);
        byte[] out = new byte[24];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(des(Arrays.copyOfRange(z, i * 7, i * 7 + 7), challenge), 0, out, i * 8, 8);
        }
        return out;
    }

    /** DES-ECB of one block with a 7-byte key spread over 8 bytes (parity bits left 0, DES ignores them). */
    static byte[] des(byte[] k7, byte[] block) {
        byte[] k = new byte[8];
        k[0] = (byte) (k7[0] & 0xfe);
        for (int i = 1; i < 7; i++) k[i] = (byte) (((k7[i - 1] & 0xff) << (8 - i)) | ((k7[i] & 0xff) >>> i));
        k[7] = (byte) (k7[6] << 1);
        try {
            Cipher c = Cipher.getInstance("DES/ECB/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DES"));
            return c.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final byte[] AUTH_MAGIC1 = ascii("Magic server to client signing constant");
    private static final byte[] AUTH_MAGIC2 = ascii("Pad to make it do more than one iteration");

    /** RFC 2759 GenerateAuthenticatorResponse: "S=" followed by 40 upper-case hex digits. */
    static String authenticatorResponse(String password, byte[] ntResponse, byte[] peerChallenge, byte[] authChallenge,
                                        String userName) {
        byte[] hashHash = md4(ntPasswordHash(password));
        byte[] digest = sha1(hashHash, ntResponse, AUTH_MAGIC1);
        digest = sha1(digest, challengeHash(peerChallenge, authChallenge, userName), AUTH_MAGIC2);
        return "S=" + hex(digest);
    }

    private static final byte[] MPPE_MAGIC1 = ascii("This is the MPPE Master Key");
    private static final byte[] MPPE_MAGIC2 =
            ascii("On the client side, this is the send key; on the server side, it is the receive key.");
    private static final byte[] MPPE_MAGIC3 =
            ascii("On the client side, this is the receive key; on the server side, it is the send key.");

    /** RFC 3079 3.4 GetMasterKey: first 16 bytes of SHA-1(PasswordHashHash || NTResponse || Magic1). */
    static byte[] masterKey(String password, byte[] ntResponse) {
        return Arrays.copyOf(sha1(md4(ntPasswordHash(password)), ntResponse, MPPE_MAGIC1), 16);
    }

    /** RFC 3079 3.4 GetAsymmetricStartKey with a 16-byte key; magic2 = client send = server receive key. */
    static byte[] asymmetricKey(byte[] masterKey, boolean magic2) {
        // The session key length is fixed at 16 bytes (128-bit). RFC 3079 also derives 8-byte keys
        // for 40- and 56-bit MPPE, which this never does.
        byte[] pad2 = new byte[40];
        Arrays.fill(pad2, (byte) 0xf2);
        return Arrays.copyOf(sha1(masterKey, new byte[40], magic2 ? MPPE_MAGIC2 : MPPE_MAGIC3, pad2), 16);
    }

    /**
     * MS-SSTP HLAK for MS-CHAPv2: MasterSendKey || MasterReceiveKey as the CLIENT computes them (RFC 3079),
     * i.e. the client's send key (Magic2) then the client's receive key (Magic3). 32 bytes.
     */
    static byte[] hlak(String password, byte[] ntResponse) {
        byte[] mk = masterKey(password, ntResponse);
        byte[] out = Arrays.copyOf(asymmetricKey(mk, true), 32);
        System.arraycopy(asymmetricKey(mk, false), 0, out, 16, 16);
        return out;
    }

    /**
     * MS-SSTP crypto binding (3.2.5.2.3/3.3.5.2.x):
     *   CMK = T1 = HMAC-H(key = HLAK, "SSTP inner method derived CMK" || LEN || 0x01),
     *         LEN = output length of H as 2 bytes little endian (SHA-256: 0x20 0x00, SHA-1: 0x14 0x00);
     *   Compound MAC = HMAC-H(key = CMK, the whole Call Connected packet (SSTP header included) with the
     *         Compound MAC field zeroed); a SHA-1 MAC is padded with zeros to 32 bytes.
     * H = SHA-256 when hash protocol 2, SHA-1 when 1.
     */
    static byte[] compoundMac(boolean sha256, byte[] hlak, byte[] packetWithZeroMac) {
        String alg = sha256 ? "HmacSHA256" : "HmacSHA1";
        byte[] seed = Arrays.copyOf(ascii("SSTP inner method derived CMK"), 32);
        seed[29] = (byte) (sha256 ? 32 : 20);
        seed[30] = 0;
        seed[31] = 1;
        byte[] cmk = hmac(alg, hlak, seed);
        return Arrays.copyOf(hmac(alg, cmk, packetWithZeroMac), 32);
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) sb.append(String.format("%02X", x & 0xff));
        return sb.toString();
    }
}
