/*
 * Fixes the type byte at 3 and extends the two-byte header with a two-byte check value that each
 * subclass supplies. Reading asserts that the stored check equals getCheck(), and writing emits it
 * after the type and length bytes.
 */
package codec;

import kotlin.jvm.internal.Intrinsics;

import assertion.Assertions;

import java.nio.ByteBuffer;

public abstract class ChecksumBlock extends Block {
    @Override
    public final byte getType() {
        return (byte)3;
    }

    public abstract short getCheck();

    @Override
    public final void readHeader(ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        super.readHeader(buffer);
        Assertions.assertTrue(buffer.getShort() == this.getCheck());
    }

    @Override
    public final void writeHeader(ByteBuffer buffer) {
        super.writeHeader(buffer);
        buffer.putShort(this.getCheck());
    }
}
