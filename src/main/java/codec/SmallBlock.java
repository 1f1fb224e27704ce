/*
 * A 6-byte block whose type byte is set by the caller and whose body is a fixed 4-byte payload.
 * BlockSet builds it for types 3 and -127 under kind 0.
 */
package codec;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class SmallBlock extends Block {
    public final int size;
    public final byte[] payload;
    public final byte type;

    public SmallBlock(byte type) {
        this.type = type;
        this.payload = new byte[4];
        this.size = 6;
    }

    @Override
    public final int measure() {
        return this.size;
    }

    @Override
    public final byte getType() {
        return this.type;
    }

    @Override
    public final void read(ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        this.readHeader(buffer);
        // Exactly 4 bytes are read whatever the header's length byte says, since the size comes
        // from the array.
        buffer.get(this.payload);
    }

    @Override
    public final void write(ByteBuffer buffer) {
        this.writeHeader(buffer);
        buffer.put(this.payload);
    }
}
