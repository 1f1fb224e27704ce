/*
 * CIDR-style block of IPv4 or IPv6 addresses, held as a BigInteger address plus a prefix length
 * and an allowed flag used by IpRangeSet. The first and last addresses are computed on demand by
 * boundary and cached in start and end. For that reason address and prefixLength must be set
 * before the first getStart or getEnd call and left unchanged afterwards. Ordering and equality go
 * by start and prefix length only, ignoring the flag and the address family, so sorted sets put
 * lower blocks first and, at the same start, wider before narrower.
 */
package net.ip.range;

import java.math.BigInteger;
import java.util.Locale;

public final class IpRange
implements Comparable {
    public boolean allowed;
    public BigInteger address;
    public BigInteger start;
    public BigInteger end;
    public int prefixLength;
    public boolean ipv4;

    public IpRange() {}

    public IpRange(BigInteger address, int prefixLength, boolean allowed, boolean ipv4) {
        this.address = address;
        this.prefixLength = prefixLength;
        this.allowed = allowed;
        this.ipv4 = ipv4;
    }

    public IpRange(PackedStringReader parserState, boolean allowed) {
        this.allowed = allowed;
        String[] stringArray = parserState.data.split("\\.");
        this.address = BigInteger.valueOf((Long.parseLong(stringArray[0]) << 24) + (Integer.parseInt(stringArray[1]) << 16) + (Integer.parseInt(stringArray[2]) << 8) + (long)Integer.parseInt(stringArray[3]));
        this.prefixLength = parserState.position;
        this.ipv4 = true;
    }

    // Sets (for the last address) or clears (for the first address) all host bits.
    public final BigInteger boundary(boolean setBits) {
        BigInteger value = this.address;
        int hostBits = this.ipv4 ? 32 - this.prefixLength : 128 - this.prefixLength;
        int bit = 0;
        while (bit < hostBits) {
            value = setBits ? value.setBit(bit) : value.clearBit(bit);
            ++bit;
        }
        return value;
    }

    public final IpRange[] split() {
        IpRange ipRange = new IpRange(this.getStart(), this.prefixLength + 1, this.allowed, this.ipv4);
        IpRange upperHalf = new IpRange(ipRange.getEnd().add(BigInteger.ONE), this.prefixLength + 1, this.allowed, this.ipv4);
        return new IpRange[]{ipRange, upperHalf};
    }

    public final boolean contains(IpRange ipRange) {
        BigInteger start = this.getStart();
        BigInteger end = this.getEnd();
        BigInteger otherStart = ipRange.getStart();
        BigInteger otherEnd = ipRange.getEnd();
        // BigInteger.compareTo returns -1, 0 or 1, so these tests mean start <= otherStart and end
        // >= otherEnd; equal blocks therefore contain each other.
        boolean startsBefore = start.compareTo(otherStart) != 1;
        boolean endsAfter = end.compareTo(otherEnd) != -1;
        return startsBefore && endsAfter;
    }

    public final BigInteger getEnd() {
        // Cached on first use, so later changes to address or prefixLength do not show up here or
        // in getStart.
        if (this.end == null) {
            this.end = this.boundary(true);
        }
        return this.end;
    }

    public final BigInteger getStart() {
        if (this.start == null) {
            this.start = this.boundary(false);
        }
        return this.start;
    }

    public final String toIpv4String() {
        long value = this.address.longValue();
        // Each octet is the value shifted down and reduced mod 256; the stored address is printed
        // as it is, host bits included.
        return (value >> 24) % 256L + "." + (value >> 16) % 256L + "." + (value >> 8) % 256L + "." + value % 256L;
    }

    public final String toIpv6String() {
        BigInteger bigInteger = this.address;
        String string = null;
        boolean first = true;
        // Zero groups are skipped until a nonzero group appears, so trailing zero groups collapse
        // to "::" form; an address of zero gives "::". All eight groups are read, so leading zero
        // groups are written as 0.
        for (int groups = 0; groups < 8; ++groups) {
            Locale locale;
            // Groups are read from the low end and prepended, so the text comes out high to low.
            // For example, 2001:db8:: skips six zero groups, turns the seventh into "db8::" and
            // ends as "2001:db8::".
            long group = bigInteger.mod(BigInteger.valueOf(0x10000L)).longValue();
            if (string != null || group != 0L) {
                if (string == null && !first) {
                    string = ":";
                }
                if (first) {
                    locale = Locale.US;
                    string = String.format(locale, "%x", group, string);
                } else {
                    locale = Locale.US;
                    string = String.format(locale, "%x:%s", group, string);
                }
            }
            bigInteger = bigInteger.shiftRight(16);
            first = false;
        }
        return string == null ? "::" : string;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof IpRange)) {
            return super.equals(object);
        }
        IpRange ipRange = (IpRange)object;
        return this.prefixLength == ipRange.prefixLength && ipRange.getStart().equals(this.getStart());
    }

    @Override
    public final int compareTo(Object object) {
        IpRange ipRange = (IpRange)object;
        int result = this.getStart().compareTo(ipRange.getStart());
        if (result != 0) {
            return result;
        }
        int prefix = this.prefixLength;
        int otherPrefix = ipRange.prefixLength;
        // At the same start the shorter prefix, the wider block, sorts first, so /8 comes before
        // /16 at 10.0.0.0.
        return prefix <= otherPrefix ? (otherPrefix == prefix ? 0 : 1) : -1;
    }

    public final String toString() {
        int prefix = this.prefixLength;
        if (this.ipv4) {
            // Prints the stored address, not the start, so any host bits in the address appear in
            // the text.
            return this.toIpv4String() + "/" + prefix;
        }
        return this.toIpv6String() + "/" + prefix;
    }
}
