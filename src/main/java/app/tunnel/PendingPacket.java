/*
 * Records one client query: its sender, raw bytes and parsed header, a deadline five seconds after
 * creation, the answers collected so far, and a handled flag.
 */
package app.tunnel;

import dns.DnsHeader;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class PendingPacket {
    public static final long TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);
    public final SocketAddress address;
    public final byte[] data;
    public final long deadline;
    public final DnsHeader info;
    public final ArrayList responses = new ArrayList(10);
    /**
     * Set to true once the query is finished; expiry and completion both check it, so later
     * answers or a later expiry skip finishing it again.
     */
    public boolean handled = false;

    public PendingPacket(SocketAddress address, byte[] data, DnsHeader info) {
        this.address = address;
        this.data = data;
        this.info = info;
        this.deadline = System.nanoTime() + TIMEOUT_NANOS;
    }
}
