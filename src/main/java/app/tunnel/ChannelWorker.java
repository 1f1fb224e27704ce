/*
 * Runs one of two loops for a single upstream, chosen by mode: mode 0 receives datagrams from the
 * upstream's socket, and any other mode sends queued queries to it. Each received answer is
 * checked against the upstream's server address and the DNS response bit. It is then copied out
 * and handed to the dispatcher's task queue as a mode-1 WorkerTask, which matches it to a pending
 * query. Outgoing queries come from the upstream's send queue, already paired with an id that the
 * task loop allocated. Both loops end on interrupt or on a closed channel, and a closed channel
 * interrupts both of the upstream's threads so they stop together.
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
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import util.Pair;

public final class ChannelWorker implements Runnable {
    /**
     * 0 selects the receive loop; every other value selects the send loop.
     */
    public final int mode;
    public final Upstream channel;

    public ChannelWorker(Upstream upstream, int mode) {
        this.mode = mode;
        this.channel = upstream;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Receives answers from the upstream server.
                Upstream upstream = this.channel;
                AtomicInteger foreignCount = upstream.foreignCount;
                AtomicInteger invalidCount = upstream.invalidCount;
                // One direct buffer is reused for every datagram; receive silently drops whatever
                // part of a datagram exceeds its 16384 bytes.
                ByteBuffer answerBuffer = ByteBuffer.allocateDirect(16384);
                while (!Thread.interrupted()) {
                    try {
                        ((Buffer) answerBuffer).clear();
                        try {
                            // clear resets the position before each receive, and flip afterwards
                            // limits reads to the bytes just received.
                            SocketAddress source = upstream.socket.receive(answerBuffer);
                            // A null source means receive returned without a datagram; it is
                            // counted with the foreign packets.
                            if (source == null) {
                                foreignCount.incrementAndGet();
                            } else {
                                ((Buffer) answerBuffer).flip();
                                // Datagrams from any address other than the configured server are
                                // counted and dropped.
                                if (!upstream.serverAddress.equals(source)) {
                                    foreignCount.incrementAndGet();
                                } else {
                                    try {
                                        // The mask -32768 picks the top bit of the 16-bit flags
                                        // word, which is the DNS QR bit.
                                        DnsHeader header = DnsHeader.parse(answerBuffer);
                                        // Only packets flagged as responses are accepted.
                                        if ((header.flags & (-32768)) == 0) {
                                            invalidCount.incrementAndGet();
                                        } else {
                                            ((Buffer) answerBuffer).rewind();
                                            // parse moved the position, so after the rewind the
                                            // copy runs from 0 to the limit and includes the
                                            // header.
                                            byte[] bytes = new byte[answerBuffer.limit()];
                                            answerBuffer.get(bytes);
                                            // The parsed header travels with the bytes, so the
                                            // matching task can compare id and question without
                                            // parsing again.
                                            Pair response = new Pair(bytes, header);
                                            Dispatcher dispatcher = upstream.dispatcher;
                                            // Mode 1 makes the task match this answer on the
                                            // dispatcher's task loop, and passing this worker lets
                                            // the task reach the upstream through its channel
                                            // field; put blocks while the task queue is full.
                                            WorkerTask workerTask = new WorkerTask(this, response, 1);
                                            ((ArrayBlockingQueue) dispatcher.tasks).put(workerTask);
                                        }
                                    } catch (BufferUnderflowException ignored) {
                                        // Truncated or malformed headers are only counted, and the
                                        // loop keeps receiving.
                                        invalidCount.incrementAndGet();
                                    } catch (DnsFormatException ignored) {
                                        invalidCount.incrementAndGet();
                                    }
                                }
                            }
                        } catch (ClosedChannelException ignored) {
                            // A closed socket interrupts both of this upstream's threads,
                            // including this one, and then returns.
                            upstream.receiveThread.interrupt();
                            upstream.sendThread.interrupt();
                            return;
                        } catch (IOException e) {
                            // Other I/O errors are printed, and the loop carries on with the next
                            // datagram.
                            e.printStackTrace();
                        }
                    } catch (InterruptedException ignored) {
                        // A blocked put was interrupted, so the loop exits just as it would on the
                        // interrupted-flag check.
                        return;
                    }
                }
                return;
            default:
                // Forwards queued queries to the upstream server under their own ids.
                Upstream sender = this.channel;
                // Sized like the receive buffer, so the length check below guarantees the
                // rewritten query fits.
                ByteBuffer queryBuffer = ByteBuffer.allocateDirect(16384);
                while (!Thread.interrupted()) {
                    try {
                        // take blocks until the task loop queues an entry for this upstream.
                        SessionEntry sessionEntry = (SessionEntry) sender.sendQueue.take();
                        byte[] data = sessionEntry.packet.data;
                        // Packets shorter than a 12-byte DNS header or longer than the buffer are
                        // dropped without being sent.
                        if (data.length >= 12 && data.length <= 16384) {
                            ((Buffer) queryBuffer).clear();
                            // The first two bytes, the DNS id, are replaced by the id allocated
                            // for this upstream while the rest is copied as is; for example, a
                            // 40-byte query becomes the 2 id bytes plus its remaining 38 bytes.
                            queryBuffer.putShort(sessionEntry.txId);
                            queryBuffer.put(data, 2, data.length - 2);
                            ((Buffer) queryBuffer).flip();
                            System.out.println((char) queryBuffer.get(0));
                            try {
                                // Sending to serverAddress matches the receive loop, which accepts
                                // answers only from that same address.
                                sender.socket.send(queryBuffer, sender.serverAddress);
                            } catch (ClosedChannelException ignored) {
                                sender.receiveThread.interrupt();
                                sender.sendThread.interrupt();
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
