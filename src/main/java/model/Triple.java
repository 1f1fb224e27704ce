/*
 * Holds two DataCharacters and a FinderPattern from ZXing's RSS reader in final fields, with
 * equality, hashing and printing that accept nulls.
 */
package model;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

import java.util.Objects;

public final class Triple {
    public final DataCharacter first;
    public final DataCharacter second;
    public final FinderPattern third;

    public Triple(DataCharacter first, DataCharacter second, FinderPattern third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final boolean equals(Object o) {
        boolean result;
        if (o instanceof Triple) {
            Triple other = (Triple)o;
            // Objects.equals treats two null fields as equal, and first and second are compared in
            // order, so swapped values are not equal.
            result = Objects.equals(this.first, other.first) && Objects.equals(this.second, other.second) && Objects.equals(this.third, other.third);
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public final int hashCode() {
        DataCharacter key = this.first;
        int firstHash = key == null ? 0 : key.hashCode();
        key = this.second;
        int secondHash = key == null ? 0 : key.hashCode();
        FinderPattern value = this.third;
        // XOR ignores the order of first and second, so swapped triples hash alike though they are
        // unequal. Equal triples still hash equally, as hashed collections require.
        return firstHash ^ secondHash ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder = builder.append("[ ").append(this.first).append(" , ").append(this.second).append(" : ");
        FinderPattern value = this.third;
        // Only the pattern's numeric value is printed, and null prints as "null", giving a form
        // like "[ a , b : 5 ]".
        Object code = value == null ? "null" : Integer.valueOf(value.getValue());
        return builder.append(code).append(" ]").toString();
    }
}
