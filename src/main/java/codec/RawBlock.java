/*
 * Keeps a block of any type byte as opaque bytes, so unrecognized blocks survive a read and write.
 * Its size is the 2-byte header plus the payload.
 */
package codec;

import kotlin.jvm.internal.Intrinsics;

import assertion.Assertions;

import java.nio.ByteBuffer;

public final class RawBlock extends Block {
    public final byte type;
    public byte[] payload;

    public RawBlock(byte type) {
        this.type = type;
        this.payload = new byte[0];
    }

    @Override
    public final int measure() {
        return 2 + this.payload.length;
    }

    @Override
    public final byte getType() {
        return this.type;
    }

    @Override
    public final void read(ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        this.readHeader(buffer);
        // Example: a declared length of 7 with the empty starting payload measures 2, so 5 payload
        // bytes are read.
        int remaining = this.length - this.measure();
        // A declared length below 2 fails here.
        Assertions.assertTrue(remaining >= 0);
        if (remaining > 0) {
            byte[] bytes = new byte[remaining];
            buffer.get(bytes);
            this.payload = bytes;
        }

    }

    @Override
    public final void write(ByteBuffer buffer) {
        this.writeHeader(buffer);
        buffer.put(this.payload);
    }
}
