package app.tunnel;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A DNS forwarder: every query a client sends to the listen address goes to each upstream under an
 * id of its own, the first answer goes back to the client with the client's id, and the query is
 * finished when all upstreams answered or after five seconds.
 */
public final class Dispatcher {
    public final DatagramChannel datagramChannel;
    public final ArrayList<Upstream> upstreams = new ArrayList<>();
    /** Work for the task thread, the only one that touches the pending state. */
    public final ArrayBlockingQueue<Callable> tasks = new ArrayBlockingQueue<>(1024);
    /** Unfinished queries, the nearest deadline first. */
    public final PriorityQueue<PendingPacket> pendingQueue = new PriorityQueue<>(16, new DeadlineComparator(0));
    /**
     * Only the dns-finished thread takes from here and it discards what it takes, so the 1024
     * slots keep draining.
     */
    public final ArrayBlockingQueue<PendingPacket> finished = new ArrayBlockingQueue<>(1024);
    public final ArrayBlockingQueue<OutboundPacket> outbound = new ArrayBlockingQueue<>(1024);
    private final ArrayList<Thread> threads = new ArrayList<>();
    private final AtomicBoolean started = new AtomicBoolean();
    private final AtomicBoolean stopped = new AtomicBoolean();

    /**
     * Binds the listen address and opens one socket per upstream server.
     */
    public Dispatcher(SocketAddress listen, List<? extends SocketAddress> servers) throws IOException {
        this.datagramChannel = DatagramChannel.open();
        try {
            this.datagramChannel.bind(listen);
            for (SocketAddress server : servers) {
                this.upstreams.add(new Upstream(this, server));
            }
        } catch (IOException | RuntimeException e) {
            // A failed bind or upstream closes the channel and the upstreams made so far before
            // rethrowing.
            shutdown();
            throw e;
        }
        // Threads are made here but started only by start(); all are daemons, so they never keep
        // the process alive.
        this.threads.add(new Thread(new TunnelWorker(this, 0), "dns-tasks"));
        this.threads.add(new Thread(new TunnelWorker(this, 1), "dns-receive"));
        this.threads.add(new Thread(new TunnelWorker(this, 2), "dns-send"));
        this.threads.add(new Thread(this::drainFinished, "dns-finished"));
        for (Thread thread : this.threads) {
            thread.setDaemon(true);
        }
    }

    public void start() {
        // Acts once: a second call, or one after shutdown, does nothing, so a stopped Dispatcher
        // cannot restart.
        if (this.stopped.get() || !this.started.compareAndSet(false, true)) {
            return;
        }
        for (Thread thread : this.threads) {
            thread.start();
        }
        for (Upstream upstream : this.upstreams) {
            upstream.start();
        }
    }

    /**
     * Stops every thread and closes every socket. Any thread may call it, more than once.
     */
    public void shutdown() {
        // Only the first call acts.
        if (!this.stopped.compareAndSet(false, true)) {
            return;
        }
        // Threads are interrupted first, then sockets closed, which also wakes threads blocked on
        // them.
        for (Thread thread : this.threads) {
            thread.interrupt();
        }
        for (Upstream upstream : this.upstreams) {
            upstream.close();
        }
        try {
            this.datagramChannel.close();
        } catch (IOException ignored) {
        }
    }

    private void drainFinished() {
        try {
            while (true) {
                this.finished.take();
            }
        } catch (InterruptedException ignored) {
        }
    }
}
