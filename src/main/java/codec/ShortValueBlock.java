/*
 * A 4-byte block of type 1 carrying one unsigned 16-bit value after the header; BlockSet's default
 * kind builds it.
 */
package codec;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class ShortValueBlock extends Block {
    public int value;

    public ShortValueBlock() {

    }

    @Override
    public final int measure() {
        return 4;
    }

    @Override
    public final byte getType() {
        return (byte)1;
    }

    @Override
    public final void read(ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        this.readHeader(buffer);
        // Masking keeps the value in 0..65535, e.g. a stored short of -1 reads as 65535; write
        // casts it back to the same two bytes.
        this.value = buffer.getShort()  & 0xFFFF;
    }

    @Override
    public final void write(ByteBuffer buffer) {
        this.writeHeader(buffer);
        buffer.putShort((short)this.value);
    }
}
