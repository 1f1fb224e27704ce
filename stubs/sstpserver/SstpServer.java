/*
 * Test stand-in (not part of the app) for an SSTP VPN server: Microsoft's MS-SSTP (PPP frames carried in SSTP
 * packets inside an HTTPS connection, over TLS), server side. The app's tests start it in-process; by hand:
 *   java -cp <classes> sstpserver.SstpServer <port> <user> <password> [pap|mschapv2]
 * Written from the specs (MS-SSTP, RFC 1661 LCP, RFC 1334 PAP, RFC 2759 MS-CHAPv2, RFC 3079 MPPE keys,
 * RFC 1332/1877 IPCP, RFC 5072 IPV6CP) with JDK classes only; it shares no code with the app.
 * Listens on 127.0.0.1 only. Every step goes to `log`, one line each.
 */
package sstpserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Runs an SSTP server for tests: an accept thread hands each TLS connection to its own Session
 * thread, which reads the HTTP SSTP_DUPLEX_POST request and then SSTP packets. Under the session
 * lock, each packet drives LCP, then PAP or MS-CHAPv2, then IPCP and IPV6CP through the Cp
 * negotiators, and Call Connected is accepted only when its Crypto Binding matches the nonce,
 * certificate hash and key from authentication. Public volatile fields switch test behaviour such
 * as deliberate protocol errors. Tests watch the counters and the log, which await blocks on.
 */
public final class SstpServer implements Closeable {
    static final String PATH = "/sra_{BA195980-CD49-458b-9E23-C84EE0ADCD75}/";
    static final int LCP = 0xC021, PAP = 0xC023, CHAP = 0xC223, IPCP = 0x8021, IPV6CP = 0x8057, IPV4 = 0x0021,
            IPV6 = 0x0057;
    static final byte[] REJECT = new byte[0], SERVER_IFID = {0x02, 0, 0, 0, 0, 0, 0, 0x01};

    // Knobs: set before the client connects.
    public volatile String authentication = "mschapv2"; // "pap" | "mschapv2"
    public volatile boolean nakCallConnect, badAuthenticatorResponse, sendMalformedPacket;
    public volatile long lcpEchoMillis; // > 0: the server sends LCP Echo-Requests
    public volatile String ipv4 = "10.0.0.2", dns = "10.0.0.1", serverIpv4 = "10.0.0.1";
    public volatile boolean ipv6 = true; // false: IPV6CP gets an LCP Protocol-Reject
    public volatile int hashBitmask = 3; // Crypto Binding Request: 1 SHA-1, 2 SHA-256, 3 both
    public volatile String keyStorePath, keyStorePassword = "changeit"; // null path: made by keytool at start
    public volatile boolean printLog;

    // Counters.
    public final AtomicInteger connectionsAccepted = new AtomicInteger(), callsConnected = new AtomicInteger(),
            ipPacketsReceived = new AtomicInteger(), echoRepliesReceived = new AtomicInteger();
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());
    public volatile String lastCorrelationId;

    final String user, password;
    final SecureRandom random = new SecureRandom();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private SSLServerSocket server;
    private X509Certificate certificate;
    private Path tempDir;

    public SstpServer(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** Loads or makes the key, listens on 127.0.0.1:port (0 = any free port), returns the port. */
    public int start(int port) throws Exception {
        char[] pw = keyStorePassword.toCharArray();
        if (keyStorePath == null) {
            tempDir = Files.createTempDirectory("sstpserver");
            keyStorePath = tempDir.resolve("server.p12").toString();
            tempDir.toFile().deleteOnExit();
            new File(keyStorePath).deleteOnExit();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-keystore", keyStorePath, "-storetype", "PKCS12", "-storepass", keyStorePassword,
                    "-keypass", keyStorePassword, "-alias", "sstp", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost")
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        }
        KeyStore ks = KeyStore.getInstance(new File(keyStorePath), pw);
        for (Enumeration<String> e = ks.aliases(); e.hasMoreElements(); ) {
            String alias = e.nextElement();
            if (ks.isKeyEntry(alias)) certificate = (X509Certificate) ks.getCertificate(alias);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        // the JDK's own TLS, also when a test runtime has put another provider first
        SSLContext ctx = Security.getProvider("SunJSSE") != null ? SSLContext.getInstance("TLS", "SunJSSE")
                : SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50,
                InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::acceptLoop, "sstpserver-accept");
        t.setDaemon(true);
        t.start();
        log("listening on 127.0.0.1:" + port() + " auth=" + authentication);
        return port();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** Waits until a log line contains the text; true if one does. */
    public boolean await(String logSubstring, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (log) {
            while (true) {
                for (String line : log) if (line.contains(logSubstring)) return true;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return false;
                log.wait(left);
            }
        }
    }

    /** Drops every session without a word (a lost link). */
    public void dropSessions() {
        for (Session s : sessions) s.close();
    }

    @Override
    public void close() {
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        dropSessions();
        if (tempDir != null) {
            new File(keyStorePath).delete();
            tempDir.toFile().delete();
        }
    }

    void log(String line) {
        synchronized (log) {
            log.add(line);
            log.notifyAll();
        }
        if (printLog) System.out.println(line);
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                SSLSocket s = (SSLSocket) server.accept();
                Session session = new Session(connectionsAccepted.incrementAndGet(), s);
                sessions.add(session);
                Thread t = new Thread(session, "sstpserver-" + session.n);
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!server.isClosed()) log("accept failed: " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: SstpServer <port> <user> <password> [pap|mschapv2]");
            System.exit(2);
        }
        SstpServer s = new SstpServer(args[1], args[2]);
        if (args.length > 3) s.authentication = args[3];
        s.printLog = true;
        s.start(Integer.parseInt(args[0]));
        Thread.currentThread().join();
    }

    static int u16(byte[] b, int i) {
        return (b[i] & 0xff) << 8 | (b[i + 1] & 0xff);
    }

    static byte[] ip(String a) {
        try {
            return InetAddress.getByName(a).getAddress();
        } catch (IOException e) {
            throw new IllegalArgumentException(a);
        }
    }

    static String ipText(byte[] a) {
        try {
            return InetAddress.getByAddress(a).getHostAddress();
        } catch (IOException e) {
            return MsChap.hex(a);
        }
    }

    static int checksum(byte[] b, int off, int len) {
        long sum = 0;
        for (int i = 0; i < len; i += 2) sum += (b[off + i] & 0xff) << 8 | (i + 1 < len ? b[off + i + 1] & 0xff : 0);
        while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
        return (int) (~sum & 0xffff);
    }

    /** Checks one option of a peer's Configure-Request: null = acceptable, REJECT, or the value to Nak with. */
    interface OptionCheck {
        byte[] check(int type, byte[] value);
    }

    /** One connection: HTTP, SSTP, PPP. Packet handling runs under the session's lock. */
    final class Session implements Runnable {
        final int n;
        final SSLSocket socket;
        OutputStream out;
        final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "sstpserver-timer");
            t.setDaemon(true);
            return t;
        });
        volatile boolean closed;
        final AtomicBoolean closing = new AtomicBoolean();
        boolean lcpWasOpen;
        byte[] nonce;
        byte[] hlak = new byte[32];
        boolean authDone, callConnected;
        byte[] chapChallenge;
        int chapId, echoId;
        final int magic = random.nextInt() | 1;
        final Cp lcp, ipcp, ipv6cp;

        Session(int n, SSLSocket socket) {
            this.n = n;
            this.socket = socket;
            lcp = new Cp(LCP, "LCP", 3, (t, v) -> {
                if (t == 1 && v.length == 2) {
                    int mru = u16(v, 0);
                    return mru >= 68 && mru <= 4087 ? null : new byte[]{0x05, (byte) 0xdc};
                }
                return (t == 2 || t == 5) && v.length == 4 ? null : REJECT;
            });
            lcp.ours.put(3, "pap".equals(authentication) ? new byte[]{(byte) 0xc0, 0x23}
                    : new byte[]{(byte) 0xc2, 0x23, (byte) 0x81});
            lcp.ours.put(5, ByteBuffer.allocate(4).putInt(magic).array());
            ipcp = new Cp(IPCP, "IPCP", -1, (t, v) -> {
                if (v.length != 4 || (t != 3 && t != 0x81)) return REJECT;
                byte[] want = ip(t == 3 ? ipv4 : dns);
                return Arrays.equals(v, want) ? null : want;
            });
            ipcp.ours.put(3, ip(serverIpv4));
            ipv6cp = new Cp(IPV6CP, "IPV6CP", -1, (t, v) -> {
                if (t != 1 || v.length != 8) return REJECT;
                boolean bad = Arrays.equals(v, new byte[8]) || Arrays.equals(v, SERVER_IFID);
                return bad ? new byte[]{0x02, 0, 0, 0, 0, 0, 0, 0x02} : null;
            });
            ipv6cp.ours.put(1, SERVER_IFID);
        }

        void log(String s) {
            SstpServer.this.log("#" + n + " " + s);
        }

        @Override
        public void run() {
            log("connection accepted");
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                out = socket.getOutputStream();
                if (!http(in)) return;
                while (!closed) {
                    int v = in.read();
                    if (v < 0) break;
                    byte[] pkt = new byte[4];
                    pkt[0] = (byte) v;
                    in.readFully(pkt, 1, 3);
                    int len = (pkt[2] & 0x0f) << 8 | (pkt[3] & 0xff);
                    if (v != 0x10 || len < 4) {
                        log("bad SSTP header " + MsChap.hex(pkt));
                        break;
                    }
                    pkt = Arrays.copyOf(pkt, len);
                    in.readFully(pkt, 4, len - 4);
                    synchronized (this) {
                        if ((pkt[1] & 1) == 1) control(pkt);
                        else data(pkt);
                    }
                }
                if (!closed) log("peer closed the connection");
            } catch (IOException e) {
                if (!closed) log("connection error: " + e);
            } catch (RuntimeException e) {
                log("session failed: " + e);
            } finally {
                close();
            }
        }

        boolean http(DataInputStream in) throws IOException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            int state = 0;
            while (state < 4) {
                int c = in.read();
                if (c < 0 || head.size() > 16384) throw new IOException("no complete HTTP request");
                head.write(c);
                state = (c == (state % 2 == 0 ? '\r' : '\n')) ? state + 1 : (c == '\r' ? 1 : 0);
            }
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
            String[] first = lines[0].split(" ");
            String correlation = null;
            for (String line : lines) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("SSTPCORRELATIONID")) {
                    correlation = line.substring(colon + 1).trim();
                }
            }
            if (first.length < 3 || !first[0].equals("SSTP_DUPLEX_POST") || !first[1].equalsIgnoreCase(PATH)) {
                log("HTTP request refused: " + lines[0]);
                send(("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                return false;
            }
            lastCorrelationId = correlation;
            log("HTTP SSTP_DUPLEX_POST accepted, correlation id " + correlation);
            send(("HTTP/1.1 200 OK\r\nContent-Length: 18446744073709551615\r\nServer: sstpserver (test stand-in)\r\n"
                    + "Date: " + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC))
                    + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            return true;
        }

        // ---- SSTP ----

        void send(byte[] bytes) {
            if (closed) return;
            try {
                synchronized (socket) {
                    out.write(bytes);
                    out.flush();
                }
            } catch (IOException e) {
                if (!closed) log("send failed: " + e);
                close();
            }
        }

        static final int CONNECT_REQUEST = 1, CONNECT_ACK = 2, CONNECT_NAK = 3, CONNECTED = 4, ABORT = 5,
                DISCONNECT = 6, DISCONNECT_ACK = 7, ECHO_REQUEST = 8, ECHO_RESPONSE = 9;

        /** Control packet: 0x10 0x01, length, message type, attribute count, attributes (0, id, length, value). */
        void sendControl(int type, byte[]... attrs) {
            int len = 8;
            for (byte[] a : attrs) len += 4 + a.length - 1;
            ByteBuffer b = ByteBuffer.allocate(len).put((byte) 0x10).put((byte) 1).putShort((short) len)
                    .putShort((short) type).putShort((short) attrs.length);
            for (byte[] a : attrs) b.put((byte) 0).put(a[0]).putShort((short) (a.length + 3)).put(a, 1, a.length - 1);
            send(b.array());
        }

        void control(byte[] pkt) {
            if (pkt.length < 8) {
                log("short SSTP control packet dropped");
                return;
            }
            int type = u16(pkt, 4), count = u16(pkt, 6);
            Map<Integer, Integer> attrs = new LinkedHashMap<>(); // attribute id -> offset of its header
            for (int i = 0, p = 8; i < count && p + 4 <= pkt.length; i++) {
                int alen = (pkt[p + 2] & 0x0f) << 8 | (pkt[p + 3] & 0xff);
                if (alen < 4 || p + alen > pkt.length) break;
                attrs.put(pkt[p + 1] & 0xff, p);
                p += alen;
            }
            switch (type) {
                case CONNECT_REQUEST: {
                    Integer a = attrs.get(1);
                    int proto = a != null && pkt.length >= a + 6 ? u16(pkt, a + 4) : -1;
                    log("SSTP Call Connect Request, encapsulated protocol " + proto);
                    // With nakCallConnect set, even a request for encapsulated protocol 1 (PPP) is
                    // Naked, which an SSTP server would accept; any other protocol is Naked either
                    // way.
                    if (nakCallConnect || proto != 1) {
                        // Status Info: reserved(3), attribute id 1, status 4 (value not supported), the value
                        sendControl(CONNECT_NAK, new byte[]{2, 0, 0, 0, 1, 0, 0, 0, 4, 0, 1});
                        log("SSTP Call Connect Nak sent");
                        return;
                    }
                    nonce = new byte[32];
                    random.nextBytes(nonce);
                    byte[] req = new byte[37];
                    req[0] = 4;
                    req[4] = (byte) hashBitmask;
                    System.arraycopy(nonce, 0, req, 5, 32);
                    sendControl(CONNECT_ACK, req);
                    log("SSTP Call Connect Ack sent, hash bitmask " + hashBitmask + ", nonce " + MsChap.hex(nonce));
                    if (sendMalformedPacket) {
                        // LCP Configure-Request whose length field (255) is larger than the 8-byte packet
                        sendPpp(LCP, new byte[]{1, 99, 0, (byte) 0xff, 1, 4, 0x05, (byte) 0xdc});
                        log("malformed LCP packet sent (length 255 in 8 bytes)");
                    }
                    lcp.start();
                    return;
                }
                case CONNECTED:
                    callConnected(pkt, attrs.get(3));
                    return;
                case ABORT:
                    log("SSTP Call Abort received");
                    close();
                    return;
                case DISCONNECT:
                    log("SSTP Call Disconnect received");
                    sendControl(DISCONNECT_ACK);
                    log("SSTP Call Disconnect Ack sent");
                    close();
                    return;
                case DISCONNECT_ACK:
                    log("SSTP Call Disconnect Ack received");
                    close();
                    return;
                case ECHO_REQUEST:
                    sendControl(ECHO_RESPONSE);
                    log("SSTP Echo Request answered");
                    return;
                default:
                    log("SSTP control message " + type + " ignored");
            }
        }

        /**
         * Call Connected: one Crypto Binding attribute (id 3, length 104): reserved(3), hash protocol(1), nonce(32),
         * certificate hash(32), compound MAC(32). See MsChap.compoundMac for the MAC.
         */
        void callConnected(byte[] pkt, Integer at) {
            String bad = null;
            if (!authDone) bad = "before authentication";
            else if (at == null || (((pkt[at + 2] & 0x0f) << 8) | (pkt[at + 3] & 0xff)) != 104) {
                bad = "no crypto binding attribute";
            } else {
                int hp = pkt[at + 7] & 0xff;
                byte[] gotNonce = Arrays.copyOfRange(pkt, at + 8, at + 40);
                byte[] gotHash = Arrays.copyOfRange(pkt, at + 40, at + 72);
                byte[] gotMac = Arrays.copyOfRange(pkt, at + 72, at + 104);
                byte[] zeroed = pkt.clone();
                Arrays.fill(zeroed, at + 72, at + 104, (byte) 0);
                if ((hp != 1 && hp != 2) || (hp & hashBitmask) == 0) bad = "hash protocol " + hp + " not offered";
                else if (!Arrays.equals(gotNonce, nonce)) bad = "nonce differs";
                else if (!Arrays.equals(gotHash, certHash(hp == 2))) bad = "certificate hash differs";
                else if (!Arrays.equals(gotMac, MsChap.compoundMac(hp == 2, hlak, zeroed))) bad = "compound MAC differs";
            }
            if (bad != null) {
                log("SSTP Call Connected refused: " + bad + "; Call Abort sent");
                sendControl(ABORT);
                close();
                return;
            }
            callConnected = true;
            callsConnected.incrementAndGet();
            log("SSTP Call Connected: crypto binding ok");
        }

        byte[] certHash(boolean sha256) {
            try {
                return Arrays.copyOf(MsChap.digest(sha256 ? "SHA-256" : "SHA-1", certificate.getEncoded()), 32);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        // ---- PPP ----

        /** Data packet: 0x10 0x00, length, PPP frame FF 03 protocol information. */
        void sendPpp(int proto, byte[] info) {
            int len = 8 + info.length;
            send(ByteBuffer.allocate(len).put((byte) 0x10).put((byte) 0).putShort((short) len).put((byte) 0xff)
                    .put((byte) 3).putShort((short) proto).put(info).array());
        }

        void sendCp(int proto, int code, int id, byte[] data) {
            sendPpp(proto, ByteBuffer.allocate(4 + data.length).put((byte) code).put((byte) id)
                    .putShort((short) (4 + data.length)).put(data).array());
        }

        void data(byte[] pkt) {
            int p = 4;
            if (pkt.length >= 6 && pkt[4] == (byte) 0xff && pkt[5] == 3) p = 6;
            if (p >= pkt.length) return;
            int proto;
            if ((pkt[p] & 1) == 1) proto = pkt[p++] & 0xff;
            else if (p + 2 <= pkt.length) {
                proto = u16(pkt, p);
                p += 2;
            } else return;
            byte[] info = Arrays.copyOfRange(pkt, p, pkt.length);
            if (proto == LCP) {
                lcpPacket(info);
                return;
            }
            if (!lcp.open) {
                log(String.format("PPP protocol 0x%04x before LCP is open, dropped", proto));
                return;
            }
            switch (proto) {
                case PAP:
                    pap(info);
                    break;
                case CHAP:
                    chap(info);
                    break;
                case IPCP:
                    if (authDone) cpPacket(ipcp, info);
                    break;
                case IPV6CP:
                    if (!ipv6) protocolReject(proto, info);
                    else if (authDone) {
                        if (ipv6cp.sends == 0) ipv6cp.start();
                        cpPacket(ipv6cp, info);
                    }
                    break;
                // IP packets go nowhere: an SSTP server forwards them into its network, but this
                // one only answers IPv4 ICMP echo requests, whatever their destination, by sending
                // them back, and only counts IPv6 packets.
                case IPV4:
                    ipPacketsReceived.incrementAndGet();
                    icmpEcho(info);
                    break;
                case IPV6:
                    ipPacketsReceived.incrementAndGet();
                    break;
                default:
                    protocolReject(proto, info);
            }
        }

        void protocolReject(int proto, byte[] info) {
            byte[] d = new byte[2 + Math.min(info.length, 1400)];
            d[0] = (byte) (proto >> 8);
            d[1] = (byte) proto;
            System.arraycopy(info, 0, d, 2, d.length - 2);
            sendCp(LCP, 8, ++echoId & 0xff, d);
            log(String.format("LCP Protocol-Reject sent for protocol 0x%04x", proto));
        }

        /** Code, id, data of a control-protocol packet, or null (logged) when its length field does not fit. */
        byte[] cpData(String name, byte[] info) {
            if (info.length < 4 || u16(info, 2) < 4 || u16(info, 2) > info.length) {
                log(name + " malformed packet dropped (" + info.length + " bytes)");
                return null;
            }
            return Arrays.copyOfRange(info, 4, u16(info, 2));
        }

        void lcpPacket(byte[] info) {
            byte[] d = cpData("LCP", info);
            if (d == null) return;
            int code = info[0] & 0xff, id = info[1] & 0xff;
            switch (code) {
                case 8:
                    log("LCP Protocol-Reject received for protocol " + (d.length >= 2 ? MsChap.hex(Arrays.copyOf(d, 2)) : "?"));
                    return;
                case 9:
                    if (!lcp.open) return;
                    byte[] reply = d.length >= 4 ? d.clone() : new byte[4];
                    System.arraycopy(lcp.ours.getOrDefault(5, new byte[4]), 0, reply, 0, 4);
                    sendCp(LCP, 10, id, reply);
                    log("LCP Echo-Request answered");
                    return;
                case 10:
                    echoRepliesReceived.incrementAndGet();
                    log("LCP Echo-Reply received");
                    return;
                case 11:
                    return;
                default:
                    cpPacket(lcp, info);
            }
        }

        void cpPacket(Cp cp, byte[] info) {
            byte[] d = cpData(cp.name, info);
            if (d != null) cp.handle(info[0] & 0xff, info[1] & 0xff, d);
        }

        void lcpOpened() {
            log("LCP opened");
            if (lcpWasOpen) return;
            lcpWasOpen = true;
            if (lcpEchoMillis > 0) {
                timer.scheduleAtFixedRate(() -> sendCp(LCP, 9, 0x80 | (++echoId & 0x7f),
                                lcp.ours.getOrDefault(5, new byte[4])), lcpEchoMillis, lcpEchoMillis,
                        TimeUnit.MILLISECONDS);
            }
            if (!"pap".equals(authentication)) {
                chapChallenge = new byte[16];
                random.nextBytes(chapChallenge);
                chapId = random.nextInt(256);
                ByteArrayOutputStream d = new ByteArrayOutputStream();
                d.write(16);
                d.writeBytes(chapChallenge);
                d.writeBytes(MsChap.ascii("sstpserver"));
                sendCp(CHAP, 1, chapId, d.toByteArray());
                log("MS-CHAPv2 Challenge sent");
            }
        }

        void pap(byte[] info) {
            byte[] d = cpData("PAP", info);
            if (d == null || info[0] != 1 || authDone) return;
            int ul = d.length > 0 ? d[0] & 0xff : 0;
            int pl = d.length > ul + 1 ? d[ul + 1] & 0xff : -1;
            if (!"pap".equals(authentication) || pl < 0 || d.length < ul + 2 + pl) {
                log("PAP request refused (unexpected or malformed)");
                return;
            }
            String u = new String(d, 1, ul, StandardCharsets.UTF_8);
            String pw = new String(d, ul + 2, pl, StandardCharsets.UTF_8);
            boolean ok = u.equals(user) && pw.equals(password);
            byte[] msg = MsChap.ascii(ok ? "Login ok" : "Login incorrect");
            ByteArrayOutputStream r = new ByteArrayOutputStream();
            r.write(msg.length);
            r.writeBytes(msg);
            sendCp(PAP, ok ? 2 : 3, info[1], r.toByteArray());
            if (ok) {
                log("PAP Authenticate-Ack sent, user " + u);
                authOk();
            } else {
                log("PAP Authenticate-Nak sent, user " + u);
                fail();
            }
        }

        void chap(byte[] info) {
            byte[] d = cpData("MS-CHAPv2", info);
            if (d == null || info[0] != 2 || authDone) return;
            if (chapChallenge == null || d.length < 50 || d[0] != 49) {
                log("MS-CHAPv2 Response refused (unexpected or malformed)");
                return;
            }
            byte[] peer = Arrays.copyOfRange(d, 1, 17), nt = Arrays.copyOfRange(d, 25, 49);
            String name = new String(d, 50, d.length - 50, StandardCharsets.UTF_8);
            String userName = name.substring(name.lastIndexOf('\\') + 1);
            boolean ok = userName.equals(user)
                    && Arrays.equals(nt, MsChap.ntResponse(chapChallenge, peer, userName, password));
            String msg;
            if (ok) {
                String s = MsChap.authenticatorResponse(password, nt, peer, chapChallenge, userName);
                // Unlike a real server, badAuthenticatorResponse changes the first hex digit after
                // "S=" ('0' becomes '1', any other digit becomes '0'), so a client that checks the
                // authenticator response must reject the Success; hlak is still derived from the
                // correct password.
                if (badAuthenticatorResponse) s = s.substring(0, 2) + (s.charAt(2) == '0' ? '1' : '0') + s.substring(3);
                msg = s + " M=Welcome";
                hlak = MsChap.hlak(password, nt);
            } else {
                byte[] c = new byte[16];
                random.nextBytes(c);
                msg = "E=691 R=0 C=" + MsChap.hex(c) + " V=3 M=Authentication failure";
            }
            sendCp(CHAP, ok ? 3 : 4, info[1], MsChap.ascii(msg));
            if (ok) {
                log("MS-CHAPv2 Success sent, user " + userName + (badAuthenticatorResponse ? " (wrong S= value)" : ""));
                authOk();
            } else {
                log("MS-CHAPv2 Failure sent, user " + userName);
                fail();
            }
        }

        void authOk() {
            authDone = true;
            log("authenticated");
            ipcp.start();
        }

        void fail() {
            sendCp(LCP, 5, ++echoId & 0xff, new byte[0]);
            log("LCP Terminate-Request sent");
            timer.schedule(this::close, 1, TimeUnit.SECONDS);
        }

        void icmpEcho(byte[] p) {
            if (p.length < 28 || (p[0] >> 4) != 4 || p[9] != 1) return;
            int ihl = (p[0] & 0x0f) * 4, total = u16(p, 2);
            if (total > p.length || ihl < 20 || ihl + 8 > total || p[ihl] != 8) return;
            byte[] r = Arrays.copyOf(p, total);
            System.arraycopy(p, 16, r, 12, 4);
            System.arraycopy(p, 12, r, 16, 4);
            r[ihl] = 0;
            r[ihl + 2] = r[ihl + 3] = 0;
            int c = checksum(r, ihl, total - ihl);
            r[ihl + 2] = (byte) (c >> 8);
            r[ihl + 3] = (byte) c;
            r[10] = r[11] = 0;
            c = checksum(r, 0, ihl);
            r[10] = (byte) (c >> 8);
            r[11] = (byte) c;
            sendPpp(IPV4, r);
            log("ICMP echo request " + ipText(Arrays.copyOfRange(p, 12, 16)) + " -> "
                    + ipText(Arrays.copyOfRange(p, 16, 20)) + " answered");
        }

        void close() {
            if (closing.getAndSet(true)) return;
            closed = true;
            timer.shutdownNow();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            sessions.remove(this);
            log("connection closed");
        }

        /** RFC 1661 option negotiation for LCP, IPCP, IPV6CP (Configure/Terminate/Code-Reject codes 1-7). */
        final class Cp {
            final int proto, required;
            final String name;
            final OptionCheck check;
            final Map<Integer, byte[]> ours = new LinkedHashMap<>();
            int id, sends;
            boolean ourAck, theirAck;
            volatile boolean open;

            Cp(int proto, String name, int required, OptionCheck check) {
                this.proto = proto;
                this.name = name;
                this.required = required;
                this.check = check;
            }

            void start() {
                sendRequest();
                // resend while not acknowledged (the peer may not have been ready), at most 10 times
                timer.scheduleWithFixedDelay(() -> {
                    synchronized (Session.this) {
                        if (!ourAck && !closed && sends < 10) sendRequest();
                    }
                }, 3, 3, TimeUnit.SECONDS);
            }

            void sendRequest() {
                id = (id + 1) & 0xff;
                sends++;
                ByteArrayOutputStream d = new ByteArrayOutputStream();
                for (Map.Entry<Integer, byte[]> o : ours.entrySet()) {
                    d.write(o.getKey());
                    d.write(o.getValue().length + 2);
                    d.writeBytes(o.getValue());
                }
                sendCp(proto, 1, id, d.toByteArray());
                log(name + " Configure-Request sent " + describe(d.toByteArray()));
            }

            /** Options as "type=hex" pairs, or null if they do not parse. */
            List<byte[]> options(byte[] d) {
                List<byte[]> list = new ArrayList<>();
                for (int i = 0; i < d.length; ) {
                    if (i + 2 > d.length || (d[i + 1] & 0xff) < 2 || i + (d[i + 1] & 0xff) > d.length) return null;
                    list.add(Arrays.copyOfRange(d, i, i + (d[i + 1] & 0xff)));
                    i += d[i + 1] & 0xff;
                }
                return list;
            }

            String describe(byte[] d) {
                List<byte[]> opts = options(d);
                if (opts == null) return "[malformed]";
                StringBuilder sb = new StringBuilder("[");
                for (byte[] o : opts) {
                    sb.append(sb.length() > 1 ? " " : "").append(o[0] & 0xff).append('=')
                            .append(MsChap.hex(Arrays.copyOfRange(o, 2, o.length)));
                }
                return sb.append(']').toString();
            }

            void handle(int code, int rid, byte[] d) {
                switch (code) {
                    case 1: {
                        List<byte[]> opts = options(d);
                        if (opts == null) {
                            log(name + " Configure-Request with malformed options dropped");
                            return;
                        }
                        ByteArrayOutputStream rej = new ByteArrayOutputStream(), nak = new ByteArrayOutputStream();
                        for (byte[] o : opts) {
                            byte[] verdict = check.check(o[0] & 0xff, Arrays.copyOfRange(o, 2, o.length));
                            if (verdict == REJECT) rej.writeBytes(o);
                            else if (verdict != null) {
                                nak.write(o[0]);
                                nak.write(verdict.length + 2);
                                nak.writeBytes(verdict);
                            }
                        }
                        int reply = rej.size() > 0 ? 4 : nak.size() > 0 ? 3 : 2;
                        byte[] body = reply == 4 ? rej.toByteArray() : reply == 3 ? nak.toByteArray() : d;
                        sendCp(proto, reply, rid, body);
                        log(name + " Configure-Request " + describe(d) + " received, "
                                + (reply == 2 ? "Ack" : reply == 3 ? "Nak" : "Reject") + " sent " + describe(body));
                        if (reply == 2) {
                            if (name.equals("IPCP")) log("IPCP client address " + ipv4 + " dns " + dns);
                            theirAck = true;
                            if (open) { // renegotiation
                                open = false;
                                ourAck = false;
                                sendRequest();
                            }
                            opened();
                        }
                        return;
                    }
                    case 2:
                        if (rid != id) return;
                        ourAck = true;
                        log(name + " Configure-Ack received");
                        opened();
                        return;
                    case 3:
                    case 4: {
                        if (rid != id) return;
                        List<byte[]> opts = options(d);
                        if (opts == null) return;
                        log(name + " Configure-" + (code == 3 ? "Nak " : "Reject ") + describe(d) + " received");
                        for (byte[] o : opts) {
                            int t = o[0] & 0xff;
                            if (t == required) {
                                log(name + ": peer refuses authentication protocol " + authentication);
                                fail();
                                return;
                            }
                            if (code == 3 && ours.containsKey(t)) ours.put(t, Arrays.copyOfRange(o, 2, o.length));
                            if (code == 4) ours.remove(t);
                        }
                        sendRequest();
                        return;
                    }
                    case 5:
                        sendCp(proto, 6, rid, d);
                        open = false;
                        log(name + " Terminate-Request received, Terminate-Ack sent");
                        return;
                    case 6:
                        log(name + " Terminate-Ack received");
                        return;
                    case 7:
                        log(name + " Code-Reject received");
                        return;
                    default:
                        byte[] info = ByteBuffer.allocate(4 + d.length).put((byte) code).put((byte) rid)
                                .putShort((short) (4 + d.length)).put(d).array();
                        sendCp(proto, 7, ++echoId & 0xff, info);
                        log(name + " Code-Reject sent for code " + code);
                }
            }

            void opened() {
                if (!ourAck || !theirAck || open) return;
                open = true;
                if (proto == LCP) lcpOpened();
                else log(name + " opened");
            }
        }
    }
}
