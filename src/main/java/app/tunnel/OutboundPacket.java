/*
 * Pairs an upstream answer's bytes with the client address and the client's own transaction id, so
 * the answer can go back under the id the client chose.
 */
package app.tunnel;

import java.net.SocketAddress;

import util.Pair;

public final class OutboundPacket {
    public final byte[] payload;
    public final SocketAddress address;
    public final short txId;

    public OutboundPacket(PendingPacket pkt, Pair response) {
        this.address = pkt.address;
        this.txId = pkt.info.id;
        this.payload = (byte[]) response.first;
    }
}
