package util;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * ByteBuffer helpers for the packet codec. The peek methods read relative to the position without
 * moving it.
 */
public final class CertificateUtil {
    private CertificateUtil() {
    }

    /**
     * Reads offset bytes past the position with an absolute get, so the position does not move.
     */
    public static byte peekByte(int offset, ByteBuffer buf) {
        // Checks against remaining rather than limit, so a short packet throws
        // BufferUnderflowException, not IndexOutOfBoundsException.
        require(offset + 1, buf);
        return buf.get(buf.position() + offset);
    }

    public static short peekShort(int offset, ByteBuffer buf) {
        require(offset + 2, buf);
        return buf.getShort(buf.position() + offset);
    }

    public static void skip(int count, ByteBuffer buf) {
        require(count, buf);
        buf.position(buf.position() + count);
    }

    /**
     * Writes count zero bytes and moves the position by that many. A count of zero or less writes
     * nothing.
     */
    public static void writePadding(int count, ByteBuffer buf) {
        for (int i = 0; i < count; i++) {
            buf.put((byte) 0);
        }
    }

    // A short packet fails as the relative reads do.
    private static void require(int count, ByteBuffer buf) {
        if (buf.remaining() < count) {
            throw new BufferUnderflowException();
        }
    }
}
