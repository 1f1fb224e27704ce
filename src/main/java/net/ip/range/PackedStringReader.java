/*
 * Holds a string, a kind and a read position. readInt consumes variable-length integers from the
 * string starting at position. toString renders kind-0 readers as "data/position", the same
 * address text and prefix that IpRange reads from such a reader.
 */
package net.ip.range;

import java.util.Locale;
import java.util.Objects;

public final class PackedStringReader {
    public final int kind;
    public final String data;
    public int position;

    /**
     * Byte-array readers keep no string and start at position 1; the array is only checked for
     * null.
     */
    public PackedStringReader(byte[] bytes) {
        this.kind = 2;
        Objects.requireNonNull(bytes);
        this.data = null;
        this.position = 1;
    }

    /**
     * Kind 0 readers hold text and a number; IpRange reads these as address text and prefix
     * length.
     */
    public PackedStringReader(String data, int position) {
        this.kind = 0;
        this.position = position;
        this.data = data;
    }

    /**
     * Reading starts at position 0, with the kind taken from the caller.
     */
    public PackedStringReader(String data, int kind, byte flag) {
        this.kind = kind;
        this.data = data;
        this.position = 0;
    }

    // Reads an integer stored as 13-bit chunks; a char below 0xD800 ends the value.
    public int readInt() {
        int index = this.position;
        this.position = index + 1;
        int charAt = this.data.charAt(index);
        if (charAt < 55296) {
            return charAt;
        }
        // Example: chars 0xE005 then 0x0002 give 5 from the low 13 bits, then 5 | (2 << 13) =
        // 16389, and position advances by two. Reading past the end of data throws
        // StringIndexOutOfBoundsException.
        int result = charAt & 8191;
        int shift = 13;
        while (true) {
            int nextIndex = this.position;
            this.position = nextIndex + 1;
            charAt = this.data.charAt(nextIndex);
            if (charAt < 55296) {
                return result | (charAt << shift);
            }
            result |= (charAt & 8191) << shift;
            shift += 13;
        }
    }

    public String toString() {
        switch (this.kind) {
            case 0:
                Locale locale = Locale.ENGLISH;
                String str = this.data;
                int position = this.position;
                StringBuilder sb = new StringBuilder();
                sb.append(str);
                sb.append("/");
                sb.append(position);
                return sb.toString();
            default:
                return super.toString();
        }
    }
}
