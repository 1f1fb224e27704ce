package codec;

import protocol.Packet;

import kotlin.jvm.internal.Intrinsics;

import assertion.Assertions;

import java.nio.ByteBuffer;

/**
 * Every block starts with a one-byte type and a one-byte total length.
 */
public abstract class Block implements Packet {
    // Total block length as declared in the header
    public int length;

    public abstract byte getType();

    public void readHeader(ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        Assertions.assertTrue(this.getType() == buffer.get());
        // The length byte is unsigned, from 0 to 255. writeHeader truncates measure() to a byte, so
        // sizes above 255 do not round-trip.
        this.length = buffer.get()  & 0xFF;
    }

    @Override
    public void write(ByteBuffer buffer) {
        this.writeHeader(buffer);
    }

    public void writeHeader(ByteBuffer buffer) {
        buffer.put(this.getType());
        buffer.put((byte)this.measure());
    }
}
