package model;

import E2.Key;
import E2.Value;

import java.util.Objects;

/**
 * Value type made of two keys and a value. Any of the three may be null and still compares equal
 * to another null.
 */
public final class Triple {
    public final Key first;
    public final Key second;
    public final Value third;

    public Triple(Key first, Key second, Value third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final boolean equals(Object o) {
        boolean result;
        if (o instanceof Triple) {
            Triple other = (Triple)o;
            result = Objects.equals(this.first, other.first) && Objects.equals(this.second, other.second) && Objects.equals(this.third, other.third);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * XOR makes the hash symmetric in first and second, so swapping the two keys gives the same
     * hash while equals still tells them apart.
     */
    @Override
    public final int hashCode() {
        Key key = this.first;
        int firstHash = key == null ? 0 : key.hashCode();
        key = this.second;
        int secondHash = key == null ? 0 : key.hashCode();
        Value value = this.third;
        return firstHash ^ secondHash ^ (value == null ? 0 : value.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder = builder.append("[ ").append(this.first).append(" , ").append(this.second).append(" : ");
        Value value = this.third;
        // Prints only the value's code, not the value's own toString.
        Object code = value == null ? "null" : (Object)Integer.valueOf(value.code);
        return builder.append(code).append(" ]").toString();
    }
}
