/*
 * Runs a Dispatcher on a loopback UDP port in front of one or two local upstream servers and sends
 * it DNS queries from a client socket. Each test calls start first, which registers the upstreams
 * and the client so that tearDown closes them after shutting the dispatcher down. The tests check
 * four things: the reply carries the client's id, only one of two upstream answers is passed on,
 * an unanswered query leaves the upstream's pending count within a time window, and malformed
 * datagrams get no answer while a later good query still does.
 */
package app.tunnel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.tunnel.DnsForwarderExample.LocalUpstream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class DispatcherTest {
    private static final byte[] FIRST = {127, 0, 0, 1};
    private static final byte[] SECOND = {127, 0, 0, 2};

    /**
     * Holds every upstream and the client of the current test, closed in tearDown after the
     * dispatcher has been shut down.
     */
    private final List<AutoCloseable> open = new ArrayList<>();
    private Dispatcher dispatcher;
    private DatagramSocket client;

    @After
    public void tearDown() throws Exception {
        if (dispatcher != null) {
            dispatcher.shutdown();
        }
        for (AutoCloseable c : open) {
            c.close();
        }
    }

    /**
     * Both sockets bind to port 0, so the system picks free ports. The 3 s client timeout bounds
     * every receive unless expectNoAnswer changes it.
     */
    private void start(LocalUpstream... upstreams) throws Exception {
        List<InetSocketAddress> servers = new ArrayList<>();
        for (LocalUpstream upstream : upstreams) {
            open.add(upstream);
            servers.add(upstream.address());
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        dispatcher = new Dispatcher(new InetSocketAddress(loopback, 0), servers);
        dispatcher.start();
        client = new DatagramSocket(new InetSocketAddress(loopback, 0));
        client.setSoTimeout(3000);
        open.add(client);
    }

    private void send(byte[] datagram) throws Exception {
        // The dispatcher was bound to port 0, so its real address is read back from its channel.
        client.send(new DatagramPacket(datagram, datagram.length, dispatcher.datagramChannel.getLocalAddress()));
    }

    private byte[] receive() throws Exception {
        // This uses a 512-byte buffer, the classic UDP DNS size, and the copy trims it to the
        // bytes that actually arrived.
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        client.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /**
     * Passes only if the wait times out; any datagram fails the test with its decoded content. The
     * shorter timeout then stays set on the client.
     */
    private void expectNoAnswer(int waitMs) throws Exception {
        client.setSoTimeout(waitMs);
        try {
            fail("an answer went out: " + DnsForwarderExample.describe(ByteBuffer.wrap(receive())));
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void answerGoesBackWithTheClientsId() throws Exception {
        start(new LocalUpstream(FIRST, 0));
        byte[] query = DnsForwarderExample.query(0x1234, "example.test");
        send(query);

        byte[] reply = receive();
        // The upstream saw its own id; the client gets its own back and the upstream's answer.
        assertArrayEquals(DnsForwarderExample.answer(query, query.length, FIRST), reply);
        assertEquals("id 0x1234 answer example.test A 127.0.0.1",
                DnsForwarderExample.describe(ByteBuffer.wrap(reply)));
    }

    @Test
    public void onlyTheFirstOfTwoAnswersGoesOut() throws Exception {
        start(new LocalUpstream(FIRST, 0), new LocalUpstream(SECOND, 300));
        send(DnsForwarderExample.query(7, "two.test"));

        assertEquals("id 0x0007 answer two.test A 127.0.0.1",
                DnsForwarderExample.describe(ByteBuffer.wrap(receive())));
        // The 800 ms of silence shows that the second upstream's answer is not passed on as well.
        expectNoAnswer(800);
    }

    @Test
    public void unansweredQueryGetsNoAnswerAndIsForgottenAtItsDeadline() throws Exception {
        // A null address gives an upstream that this test expects never to answer.
        start(new LocalUpstream(null, 0));
        long sent = System.nanoTime();
        send(DnsForwarderExample.query(9, "silent.test"));

        // There is no answer after 4 s, yet the query is still counted as pending right
        // afterwards.
        expectNoAnswer(4000);
        Upstream upstream = dispatcher.upstreams.get(0);
        assertEquals(1, upstream.pendingCount.get());
        // Polls every 20 ms, up to 8 s after the send, until the pending entry is dropped.
        while (upstream.pendingCount.get() != 0 && System.nanoTime() - sent < TimeUnit.SECONDS.toNanos(8)) {
            Thread.sleep(20);
        }
        long waitedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - sent);
        // The entry must go no sooner than 4.9 s and no later than 7 s after sending, which
        // brackets the dispatcher's deadline from both sides.
        assertTrue("forgotten after " + waitedMs + " ms", waitedMs >= 4900 && waitedMs < 7000);
    }

    @Test
    public void malformedDatagramsGetNoAnswer() throws Exception {
        start(new LocalUpstream(FIRST, 0));
        byte[] response = DnsForwarderExample.query(1, "flag.test");
        // Setting the top bit of byte 2, the QR flag, turns the query into a response.
        response[2] |= (byte) 0x80;
        byte[] badLabel = DnsForwarderExample.query(2, "label.test");
        // Byte 12 is the first label length after the 12-byte header. Setting it to 0xC0 gives a
        // length over 63, the case DnsHeader.parse rejects.
        badLabel[12] = (byte) 0xC0;
        // These five bytes are shorter than the 12-byte DNS header.
        send(new byte[] {0, 3, 1, 0, 0});
        send(response);
        send(badLabel);
        // The good query is sent last, so its answer, id 4, shows the dispatcher kept working
        // after all three bad datagrams.
        send(DnsForwarderExample.query(4, "good.test"));

        assertEquals("id 0x0004 answer good.test A 127.0.0.1",
                DnsForwarderExample.describe(ByteBuffer.wrap(receive())));
        expectNoAnswer(500);
    }
}
