package dns;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

/**
 * The id, the flags and the raw question of a DNS message with exactly one question.
 */
public final class DnsHeader {
    public final short id;
    public final int flags;
    /**
     * The question as it stands in the message: QNAME, QTYPE and QCLASS.
     */
    public final byte[] question;

    public DnsHeader(short id, int flags, byte[] question) {
        this.id = id;
        this.flags = flags;
        this.question = question;
    }

    /**
     * Reads a message from the buffer's position, which it moves. A message that ends early throws
     * BufferUnderflowException.
     */
    public static DnsHeader parse(ByteBuffer buf) throws DnsFormatException {
        short id = buf.getShort();
        int flags = buf.getShort() & 0xFFFF;
        int questions = buf.getShort() & 0xFFFF;
        // The answer, authority and additional counts are read only to skip them and are never
        // checked.
        buf.getShort();
        buf.getShort();
        buf.getShort();
        if (questions != 1) {
            throw new DnsFormatException("question count " + questions);
        }

        int start = buf.position();
        int nameLength = 0;
        while (true) {
            int length = buf.get() & 0xFF;
            nameLength += length + 1;
            if (length == 0) {
                break;
            }
            // 0xC0 is a compression pointer, 0x40 and 0x80 are unused label types.
            if (length > 63) {
                throw new DnsFormatException("bad label length " + length);
            }
            if (nameLength > 255) {
                throw new DnsFormatException("name longer than 255 bytes");
            }
            // Checked first so a truncated label throws BufferUnderflowException like the gets do;
            // position() past the limit would throw IllegalArgumentException instead.
            if (buf.remaining() < length) {
                throw new BufferUnderflowException();
            }
            buf.position(buf.position() + length);
        }
        // QTYPE and QCLASS
        buf.getInt();

        // The position now ends just after QCLASS, so the question bytes are copied by rewinding
        // to start.
        byte[] question = new byte[buf.position() - start];
        buf.position(start);
        buf.get(question);
        return new DnsHeader(id, flags, question);
    }
}
