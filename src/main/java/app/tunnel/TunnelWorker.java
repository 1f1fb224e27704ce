/*
 * Runs the three client-facing loops of the forwarder, chosen by mode: mode 0 is the task loop,
 * mode 1 receives client queries, and any other mode sends answers back to clients. The receive
 * loop wraps each query in a PendingPacket and queues a mode-0 WorkerTask. The task loop runs
 * those tasks and the answer-matching tasks sent by the upstream receivers, and it expires packets
 * whose deadline passes first. Answers picked by the matching tasks arrive on the outbound queue
 * and are sent back under the client's original id. The updates these queued tasks make to the
 * pending queue and to the id maps happen on the task loop's one thread.
 */
package app.tunnel;

import dns.DnsFormatException;
import dns.DnsHeader;

import java.io.IOException;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

public final class TunnelWorker implements Runnable {
    public final int mode;
    public final Dispatcher state;

    public TunnelWorker(Dispatcher dispatcher, int mode) {
        this.mode = mode;
        this.state = dispatcher;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Runs queued tasks and expires pending packets once their deadline has passed.
                Dispatcher dispatcher = this.state;
                ArrayBlockingQueue arrayBlockingQueue = (ArrayBlockingQueue) dispatcher.tasks;
                ArrayList arrayList = (ArrayList) dispatcher.upstreams;
                PriorityQueue priorityQueue = (PriorityQueue) dispatcher.pendingQueue;
                while (!Thread.interrupted()) {
                    try {
                        // peek returns the head of the pending queue without removing it; that
                        // head is the packet checked for expiry.
                        PendingPacket pendingPacket = (PendingPacket) priorityQueue.peek();
                        // With nothing pending there is no deadline to wait for, so the loop
                        // blocks on take until a task arrives.
                        if (pendingPacket != null) {
                            long remaining = pendingPacket.deadline - System.nanoTime();
                            // An expired head is removed; unless answers have already finished it,
                            // each upstream drops its entry and the packet goes to the finished
                            // queue.
                            if (remaining <= 0) {
                                priorityQueue.remove();
                                // Reading and then setting handled means the finish step runs at
                                // most once per packet, whether expiry or the last answer gets
                                // there first.
                                boolean wasHandled = pendingPacket.handled;
                                pendingPacket.handled = true;
                                if (!wasHandled) {
                                    for (int i = 0; i < arrayList.size(); i++) {
                                        ((Upstream) arrayList.get(i)).expire(pendingPacket);
                                    }
                                    ((ArrayBlockingQueue) dispatcher.finished).put(pendingPacket);
                                }
                            } else {
                                // Wait until the next deadline, rounded up to whole milliseconds.
                                Callable callable = (Callable) arrayBlockingQueue.poll((((remaining + 1000000) - 1) / 1000000) * 1000000, TimeUnit.NANOSECONDS);
                                if (callable != null) {
                                    callable.call();
                                }
                            }
                        } else {
                            ((Callable) arrayBlockingQueue.take()).call();
                        }
                    } catch (InterruptedException ignored) {
                        return;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception other than an interrupt, thrown by a task, stops the whole
                        // process with exit status 1.
                        System.exit(1);
                        return;
                    }
                }
                return;
            case 1:
                // Receives queries from clients and hands them to the task loop.
                Dispatcher receiveDispatcher = this.state;
                // Reused for each datagram; receive truncates anything longer than 16384 bytes.
                ByteBuffer queryBuffer = ByteBuffer.allocateDirect(16384);
                while (!Thread.interrupted()) {
                    try {
                        ((Buffer) queryBuffer).clear();
                        try {
                            SocketAddress client = receiveDispatcher.datagramChannel.receive(queryBuffer);
                            // A null client means no datagram was taken, so the loop simply tries
                            // again.
                            if (client == null) {
                                continue;
                            } else {
                                ((Buffer) queryBuffer).flip();
                                // Undersized or malformed datagrams are dropped silently, with no
                                // counter.
                                try {
                                    DnsHeader header = DnsHeader.parse(queryBuffer);
                                    // Datagrams with the QR bit set are answers, not queries, and
                                    // are ignored.
                                    if ((header.flags & (-32768)) != 0) {
                                        continue;
                                    } else {
                                        ((Buffer) queryBuffer).rewind();
                                        // parse moved the position, so the buffer is rewound and
                                        // the whole datagram, header included, is copied.
                                        byte[] bytes = new byte[queryBuffer.limit()];
                                        queryBuffer.get(bytes);
                                        // Creating the PendingPacket here starts its five-second
                                        // deadline at receive time, before the task loop sees it.
                                        PendingPacket query = new PendingPacket(client, bytes, header);
                                        // Mode 0 tells the task to register the query with the
                                        // upstreams; put blocks while the task queue is full.
                                        receiveDispatcher.tasks.put(new WorkerTask(this, query, 0));
                                    }
                                } catch (BufferUnderflowException | DnsFormatException ignored) {
                                }
                            }
                        } catch (ClosedChannelException ignored) {
                            // A closed client socket shuts the dispatcher down and ends this loop.
                            receiveDispatcher.shutdown();
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
                return;
            default:
                // Sends answers back to the clients that asked.
                Dispatcher sendDispatcher = this.state;
                ByteBuffer answerBuffer = ByteBuffer.allocateDirect(16384);
                while (!Thread.interrupted()) {
                    try {
                        // take blocks until a matching task queues the first answer for some
                        // query.
                        OutboundPacket outboundPacket = sendDispatcher.outbound.take();
                        byte[] payload = outboundPacket.payload;
                        // Same bounds as the upstream sender: at least a 12-byte header and no
                        // more than the buffer's capacity.
                        if (payload.length >= 12 && payload.length <= 16384) {
                            ((Buffer) answerBuffer).clear();
                            // Restores the id the client used, because the payload still carries
                            // the id allocated for the upstream.
                            answerBuffer.putShort(outboundPacket.txId);
                            answerBuffer.put(payload, 2, payload.length - 2);
                            ((Buffer) answerBuffer).flip();
                            try {
                                // The answer goes to the address the query came from.
                                sendDispatcher.datagramChannel.send(answerBuffer, outboundPacket.address);
                            } catch (ClosedChannelException ignored) {
                                sendDispatcher.shutdown();
                                return;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } catch (InterruptedException ignored) {
                        return;
                    }
                }
                return;
        }
    }
}
