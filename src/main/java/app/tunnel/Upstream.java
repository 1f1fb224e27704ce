package app.tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One DNS server the forwarder asks. Queries go out under ids of its own; the maps are touched
 * only on the dispatcher's task thread.
 */
public final class Upstream {
    public final Dispatcher dispatcher;
    public final SocketAddress serverAddress;
    public final DatagramChannel socket;
    public final BlockingQueue<SessionEntry> sendQueue = new LinkedBlockingQueue<>();
    /**
     * Both maps hold the same entries, one keyed by wire id, one by query; they change together.
     */
    public final HashMap<Short, SessionEntry> entriesById = new HashMap<>();
    public final HashMap<PendingPacket, SessionEntry> entriesByPacket = new HashMap<>();
    /** Datagrams from another sender. */
    public final AtomicInteger foreignCount = new AtomicInteger();
    /** Datagrams from the server that are not DNS answers. */
    public final AtomicInteger invalidCount = new AtomicInteger();
    /** Queries sent and not yet answered or expired. */
    public final AtomicInteger pendingCount = new AtomicInteger();
    public final Thread receiveThread;
    public final Thread sendThread;
    public short nextId;
    public final short idMask;

    public Upstream(Dispatcher dispatcher, SocketAddress serverAddress) throws IOException {
        this.dispatcher = dispatcher;
        this.serverAddress = serverAddress;
        this.socket = DatagramChannel.open();
        InetSocketAddress server = (InetSocketAddress) serverAddress;
        // The same kind of address as the server's, on a port the system picks.
        this.socket.bind(server.getAddress() != null && server.getAddress().isLoopbackAddress()
                ? new InetSocketAddress(server.getAddress(), 0) : null);
        ThreadLocalRandom random = ThreadLocalRandom.current();
        // Random per Upstream; nextId is a short, so counting up wraps from 32767 to -32768.
        this.nextId = (short) random.nextInt();
        this.idMask = (short) random.nextInt();
        // Started only through start(), which Dispatcher.start calls.
        this.receiveThread = new Thread(new ChannelWorker(this, 0), "dns-upstream-receive " + serverAddress);
        this.sendThread = new Thread(new ChannelWorker(this, 1), "dns-upstream-send " + serverAddress);
        this.receiveThread.setDaemon(true);
        this.sendThread.setDaemon(true);
    }

    /**
     * Forgets a query whose deadline passed. Runs on the task thread.
     */
    public void expire(PendingPacket packet) {
        // A query already answered or never sent has no entry, and nothing changes.
        SessionEntry entry = this.entriesByPacket.remove(packet);
        if (entry != null) {
            this.entriesById.remove(entry.txId);
            // Copied into an atomic so other threads can read the count without touching the map.
            this.pendingCount.set(this.entriesById.size());
        }
    }

    void start() {
        this.receiveThread.start();
        this.sendThread.start();
    }

    void close() {
        // Interrupts, then closes the channel, which also wakes a thread blocked in receive or
        // send.
        this.receiveThread.interrupt();
        this.sendThread.interrupt();
        try {
            this.socket.close();
        } catch (IOException ignored) {
        }
    }
}
