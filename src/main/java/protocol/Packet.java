package protocol;

import error.InvalidPacketException;

import java.nio.ByteBuffer;

/**
 * A unit of the wire format (a PPP packet or one of its options) that knows its size and reads and
 * writes itself at a buffer's position.
 */
public interface Packet {
    /**
     * The number of bytes write() puts, so callers can size the buffer first.
     */
    int measure();

    void read(ByteBuffer buf) throws InvalidPacketException;

    void write(ByteBuffer buf);
}
