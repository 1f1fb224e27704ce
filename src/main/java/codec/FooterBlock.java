/*
 * A ChecksumBlock of only a 4-byte header with check -16349. Reading checks just that header, and
 * the inherited write emits only the header.
 */
package codec;

import kotlin.jvm.internal.Intrinsics;

import java.nio.ByteBuffer;

public final class FooterBlock extends ChecksumBlock {
    @Override
    public final int measure() {
        return 4;
    }

    @Override
    public final short getCheck() {
        return (short)-16349;
    }

    @Override
    public final void read(ByteBuffer buffer) {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        this.readHeader(buffer);
    }
}
