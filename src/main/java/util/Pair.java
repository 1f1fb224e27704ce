package util;

/**
 * Two values. The DNS forwarder keeps an answer's bytes in first and its header in second.
 */
public final class Pair {
    public final Object first;
    public final Object second;

    /**
     * Keeps both references as given. Either may be null.
     */
    public Pair(Object first, Object second) {
        this.first = first;
        this.second = second;
    }

    /**
     * A billing purchases result: the status goes in second and the purchases in first. The code
     * and the flag are not kept.
     */
    public Pair(Object status, Object purchases, int code, boolean flag) {
        // Unlike the two-argument constructor, the first argument lands in second here.
        this.first = purchases;
        this.second = status;
    }
}
