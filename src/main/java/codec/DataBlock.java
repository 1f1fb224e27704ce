/*
 * A ChecksumBlock whose check value is fixed at construction and whose body is a byte array of
 * variable length. The body fills whatever the declared length leaves after the 4-byte header.
 */
package codec;

import kotlin.jvm.internal.Intrinsics;

import assertion.Assertions;

import java.nio.ByteBuffer;

public final class DataBlock extends ChecksumBlock {
    public byte[] data;
    public final short checkValue;

    public DataBlock(short checkValue) {
        this.checkValue = checkValue;
        this.data = new byte[0];
    }

    @Override
    public final int measure() {
        // The 4 counts type, length and the check short; writeHeader writes this sum into the
        // length byte.
        return 4 + this.data.length;
    }

    @Override
    public final short getCheck() {
        return this.checkValue;
    }

    @Override
    public final void read(ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        this.readHeader(buffer);
        // While data is still empty, measure() is 4, so the declared length of 10 gives a 6-byte
        // body.
        int dataSize = this.length - this.measure();
        Assertions.assertTrue(dataSize >= 0);
        // A declared length of exactly 4 leaves data as the empty array set at construction.
        if (dataSize > 0) {
            byte[] newData = new byte[dataSize];
            buffer.get(newData);
            this.data = newData;
        }
    }

    @Override
    public final void write(ByteBuffer buffer) {
        this.writeHeader(buffer);
        buffer.put(this.data);
    }
}
