package app.tunnel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

/**
 * Starts the DNS forwarder on loopback with a local upstream that answers every A query with
 * 127.0.0.1, sends it one query and prints the answer.
 */
public final class DnsForwarderExample {
    public static void main(String[] args) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 lets the system pick free ports; upstream and client close after the inner
        // finally has shut the dispatcher down.
        try (LocalUpstream upstream = new LocalUpstream(new byte[] {127, 0, 0, 1}, 0);
             DatagramSocket client = new DatagramSocket(new InetSocketAddress(loopback, 0))) {
            Dispatcher dispatcher = new Dispatcher(new InetSocketAddress(loopback, 0),
                    Collections.singletonList(upstream.address()));
            dispatcher.start();
            try {
                byte[] query = query(0x1234, "example.test");
                client.send(new DatagramPacket(query, query.length, dispatcher.datagramChannel.getLocalAddress()));
                // If no answer arrives within 5000 ms, receive throws SocketTimeoutException and
                // main ends with it.
                client.setSoTimeout(5000);
                DatagramPacket reply = new DatagramPacket(new byte[512], 512);
                client.receive(reply);
                System.out.println(describe(ByteBuffer.wrap(reply.getData(), 0, reply.getLength())));
            } finally {
                dispatcher.shutdown();
            }
        }
    }

    /** A recursive A query for name. */
    public static byte[] query(int id, String name) {
        // 12 header bytes, the encoded name (its length plus 2), then 4 bytes for type and class:
        // "example.test" gives 12 + 14 + 4 = 30 = 18 + 12.
        ByteBuffer buf = ByteBuffer.allocate(18 + name.length());
        // Flags 0x0100 set recursion desired; the query has one question and no other records.
        buf.putShort((short) id).putShort((short) 0x0100).putShort((short) 1).putShort((short) 0)
                .putShort((short) 0).putShort((short) 0);
        for (String label : name.split("\\.")) {
            byte[] bytes = label.getBytes(StandardCharsets.US_ASCII);
            buf.put((byte) bytes.length).put(bytes);
        }
        buf.put((byte) 0).putShort((short) 1).putShort((short) 1);
        return buf.array();
    }

    /** The answer to a query: the same id and question, and one A record with ipv4. */
    public static byte[] answer(byte[] query, int length, byte[] ipv4) {
        // Room for one answer record: 2 bytes of name pointer, 2 of type, 2 of class, 4 of TTL, 2
        // of length and 4 of address.
        ByteBuffer buf = ByteBuffer.allocate(length + 16);
        buf.put(query, 0, length);
        // Absolute puts leave the position at the query's end, where the record is appended;
        // 0x8180 marks a response with recursion desired and available.
        buf.putShort(2, (short) 0x8180).putShort(6, (short) 1);
        // 0xC00C points back to the question's name at offset 12.
        buf.putShort((short) 0xC00C).putShort((short) 1).putShort((short) 1).putInt(60)
                .putShort((short) 4).put(ipv4);
        return buf.array();
    }

    /** "id 0x1234 answer example.test A 127.0.0.1" for an answer made by answer(). */
    public static String describe(ByteBuffer buf) {
        int id = buf.getShort() & 0xFFFF;
        int flags = buf.getShort() & 0xFFFF;
        int answers = buf.getShort(6) & 0xFFFF;
        buf.position(12);
        StringBuilder name = new StringBuilder();
        for (int length = buf.get(); length > 0; length = buf.get()) {
            byte[] label = new byte[length];
            buf.get(label);
            name.append(name.length() == 0 ? "" : ".").append(new String(label, StandardCharsets.US_ASCII));
        }
        // Skips the question's type and class (4 bytes) and the record's pointer, type, class, TTL
        // and length (12 bytes) to reach the address.
        buf.position(buf.position() + 4 + 12);
        StringBuilder text = new StringBuilder(String.format("id 0x%04x %s %s", id,
                (flags & 0x8000) != 0 ? "answer" : "query", name));
        if (answers > 0) {
            text.append(String.format(" A %d.%d.%d.%d", buf.get() & 0xFF, buf.get() & 0xFF,
                    buf.get() & 0xFF, buf.get() & 0xFF));
        }
        return text.toString();
    }

    /**
     * A DNS server on loopback that answers each query after delayMs with ipv4, or never when ipv4
     * is null.
     */
    public static final class LocalUpstream implements AutoCloseable {
        private final DatagramSocket socket;
        private final Thread thread;

        public LocalUpstream(byte[] ipv4, long delayMs) throws SocketException {
            this.socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            // A daemon thread, so it does not keep the JVM alive; close makes receive throw, which
            // ends its loop.
            this.thread = new Thread(() -> serve(ipv4, delayMs), "local-dns-upstream");
            this.thread.setDaemon(true);
            this.thread.start();
        }

        public InetSocketAddress address() {
            return (InetSocketAddress) this.socket.getLocalSocketAddress();
        }

        private void serve(byte[] ipv4, long delayMs) {
            try {
                while (true) {
                    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                    this.socket.receive(packet);
                    // With no address, each query is read and dropped, so the sender gets no
                    // answer.
                    if (ipv4 == null) {
                        continue;
                    }
                    Thread.sleep(delayMs);
                    byte[] reply = answer(packet.getData(), packet.getLength(), ipv4);
                    // The reply goes back to whichever address sent the query.
                    this.socket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
                }
            } catch (IOException | InterruptedException ignored) {
                // closed
            }
        }

        @Override
        public void close() {
            this.socket.close();
        }
    }
}
