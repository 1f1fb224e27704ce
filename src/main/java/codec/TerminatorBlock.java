/*
 * A 5-byte ChecksumBlock with the fixed check -15837 followed by one marker byte, -127. read
 * asserts the marker and write emits it. BlockSet tells this block from a DataBlock with the same
 * check by that byte.
 */
package codec;

import kotlin.jvm.internal.Intrinsics;

import assertion.Assertions;

import java.nio.ByteBuffer;

public final class TerminatorBlock extends ChecksumBlock {
    @Override
    public final int measure() {
        return 5;
    }

    @Override
    public final short getCheck() {
        return (short)-15837;
    }

    @Override
    public final void read(ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        this.readHeader(buffer);
        Assertions.assertTrue(buffer.get() == -127);
    }

    @Override
    public final void write(ByteBuffer buffer) {
        this.writeHeader(buffer);
        buffer.put((byte)-127);
    }
}
