/*
 * Links a transaction id allocated on one upstream to the client query it forwards.
 */
package app.tunnel;

public final class SessionEntry {
    public final short txId;
    public final PendingPacket packet;

    public SessionEntry(short txId, PendingPacket pendingPacket) {
        this.txId = txId;
        this.packet = pendingPacket;
    }
}
