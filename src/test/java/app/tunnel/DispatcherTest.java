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
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

public class DispatcherTest {
    private static final byte[] FIRST = {127, 0, 0, 1};
    private static final byte[] SECOND = {127, 0, 0, 2};

    private final List<AutoCloseable> open = new ArrayList<>();
    private final LinkedBlockingQueue<PendingPacket> finished = new LinkedBlockingQueue<>();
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

    private void start(LocalUpstream... upstreams) throws Exception {
        List<InetSocketAddress> servers = new ArrayList<>();
        for (LocalUpstream upstream : upstreams) {
            open.add(upstream);
            servers.add(upstream.address());
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        dispatcher = new Dispatcher(new InetSocketAddress(loopback, 0), servers, finished::add);
        dispatcher.start();
        client = new DatagramSocket(new InetSocketAddress(loopback, 0));
        client.setSoTimeout(3000);
        open.add(client);
    }

    private void send(byte[] datagram) throws Exception {
        client.send(new DatagramPacket(datagram, datagram.length, dispatcher.datagramChannel.getLocalAddress()));
    }

    private byte[] receive() throws Exception {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        client.receive(packet);
        return Arrays.copyOf(packet.getData(), packet.getLength());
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
        assertEquals(1, finished.poll(2, TimeUnit.SECONDS).waiters.size());
    }

    @Test
    public void onlyTheFirstOfTwoAnswersGoesOut() throws Exception {
        start(new LocalUpstream(FIRST, 0), new LocalUpstream(SECOND, 300));
        send(DnsForwarderExample.query(7, "two.test"));

        assertEquals("id 0x0007 answer two.test A 127.0.0.1",
                DnsForwarderExample.describe(ByteBuffer.wrap(receive())));
        // Both answered, so the query finishes before its deadline, and nothing more is sent.
        PendingPacket done = finished.poll(2, TimeUnit.SECONDS);
        assertEquals(2, done.waiters.size());
        client.setSoTimeout(500);
        try {
            receive();
            fail("a second answer went out");
        } catch (SocketTimeoutException expected) {
        }
    }

    @Test
    public void unansweredQueryIsFinishedAtItsDeadline() throws Exception {
        start(new LocalUpstream(null, 0));
        long sent = System.nanoTime();
        send(DnsForwarderExample.query(9, "silent.test"));

        PendingPacket done = finished.poll(8, TimeUnit.SECONDS);
        long waitedMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - sent);
        assertTrue("finished after " + waitedMs + " ms", waitedMs >= 4900 && waitedMs < 7000);
        assertTrue(done.waiters.isEmpty());
        Upstream upstream = dispatcher.upstreams.get(0);
        assertEquals(1, upstream.timeoutCount.get());
        assertEquals(0, upstream.pendingCount.get());
    }

    @Test
    public void malformedDatagramsAreDroppedAndCounted() throws Exception {
        start(new LocalUpstream(FIRST, 0));
        byte[] response = DnsForwarderExample.query(1, "flag.test");
        response[2] |= (byte) 0x80;
        byte[] badLabel = DnsForwarderExample.query(2, "label.test");
        badLabel[12] = (byte) 0xC0;
        send(new byte[] {0, 3, 1, 0, 0});
        send(response);
        send(badLabel);
        send(DnsForwarderExample.query(4, "good.test"));

        assertEquals("id 0x0004 answer good.test A 127.0.0.1",
                DnsForwarderExample.describe(ByteBuffer.wrap(receive())));
        assertEquals(3, dispatcher.droppedCount.get());
    }
}
