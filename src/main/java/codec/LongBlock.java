/*
 * A block of type 1 with a fixed 8-byte payload after the 2-byte header, so it always measures 10.
 * BlockSet builds it for types 1 and -127 under kind 1.
 */
package codec;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class LongBlock extends Block {
    public final int size;
    public final byte[] payload;

    public LongBlock() {
        this.payload = new byte[8];
        this.size = 10;
    }

    @Override
    public final int measure() {
        return this.size;
    }

    @Override
    public final byte getType() {
        return (byte)1;
    }

    @Override
    public final void read(ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        this.readHeader(buffer);
        // The amount read comes from the array size, not from the length byte that readHeader
        // stored.
        buffer.get(this.payload);
    }

    @Override
    public final void write(ByteBuffer buffer) {
        this.writeHeader(buffer);
        buffer.put(this.payload);
    }
}
