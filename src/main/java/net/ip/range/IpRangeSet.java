/*
 * Collects address blocks flagged allowed or not allowed and, in summarize, resolves overlaps
 * between them by splitting wider blocks into halves, returning the allowed blocks that result.
 * Blocks live in a TreeSet ordered by IpRange.compareTo, so a block with the same start and prefix
 * as one already held is not added, whatever its flag. summarize copies the blocks into a priority
 * queue with the same order. It then compares the smallest block with the next one, emitting,
 * dropping or splitting blocks until the queue runs empty.
 */
package net.ip.range;

import java.math.BigInteger;
import java.net.Inet6Address;
import java.util.PriorityQueue;
import java.util.TreeSet;
import java.util.Vector;

public final class IpRangeSet {
    public final TreeSet ranges = new TreeSet();

    public final void addRange(Inet6Address inet6Address, int prefixLength, boolean allowed) {
        IpRange ipRange = new IpRange();
        ipRange.prefixLength = prefixLength;
        ipRange.allowed = allowed;
        ipRange.address = BigInteger.ZERO;
        byte[] addressBytes = inet6Address.getAddress();
        // Builds a 128-bit value from the address bytes, most significant first: the first byte is
        // shifted left by 120 and the sixteenth by 0. The ipv4 flag stays false, so the block is
        // measured and printed as IPv6.
        int shift = 128;
        int index = 0;
        while (index < addressBytes.length) {
            byte value = addressBytes[index];
            shift -= 8;
            ipRange.address = ipRange.address.add(BigInteger.valueOf((long)value & 0xFFL).shiftLeft(shift));
            ++index;
        }
        // Prefix and address must be set before this add, because the TreeSet calls compareTo,
        // which caches the start.
        this.ranges.add(ipRange);
    }

    /**
     * Returns the matching blocks in ascending TreeSet order; an empty set or no match gives an
     * empty Vector.
     */
    public final Vector getRangesByFlag(boolean allowed) {
        Vector<IpRange> vector = new Vector<IpRange>();
        for (IpRange ipRange : (TreeSet<IpRange>) this.ranges) {
            if (ipRange.allowed != allowed) continue;
            vector.add(ipRange);
        }
        return vector;
    }

    public final Vector summarize() {
        IpRange[] halves;
        // The queue uses the same ordering: lower start first and, at equal starts, the wider
        // block first.
        PriorityQueue<IpRange> queue = new PriorityQueue<IpRange>((TreeSet<IpRange>) this.ranges);
        TreeSet<IpRange> treeSet = new TreeSet<IpRange>();
        IpRange current = queue.poll();
        if (current != null) {
            while (current != null) {
                boolean currentAllowed = current.allowed;
                IpRange next = queue.poll();
                if (next != null) {
                    boolean nextAllowed = next.allowed;
                    int nextPrefix = next.prefixLength;
                    // Disjoint case: current ends before next starts, so current is final and next
                    // becomes the new current.
                    if (current.getEnd().compareTo(next.getStart()) == -1) {
                        treeSet.add(current);
                    } else if (current.getStart().equals(next.getStart()) && current.prefixLength >= nextPrefix) {
                        // current lies inside next; split next around it when the flags differ
                        if (currentAllowed != nextAllowed) {
                            halves = next.split();
                            // Halves already queued are skipped, and the lower half is left out
                            // when its end equals current's end. The continue keeps current and
                            // drops next, so current is checked again against the new smallest
                            // block.
                            if (!queue.contains(halves[1])) {
                                queue.add(halves[1]);
                            }
                            if (!halves[0].getEnd().equals(current.getEnd()) && !queue.contains(halves[0])) {
                                queue.add(halves[0]);
                            }
                            continue;
                        }
                    } else {
                        // next lies inside current; a range with the same flag is dropped
                        if (currentAllowed == nextAllowed) {
                            // The continue keeps current, so it is compared again with the block
                            // that follows.
                            continue;
                        }
                        halves = current.split();
                        if (halves[1].prefixLength == nextPrefix) {
                            queue.add(next);
                        } else {
                            queue.add(halves[1]);
                            queue.add(next);
                        }
                        next = halves[0];
                    }
                } else {
                    // The queue is empty, so this last block is final, and next, being null, ends
                    // the loop.
                    treeSet.add(current);
                }
                current = next;
            }
        }
        Vector<IpRange> vector = new Vector<IpRange>();
        for (IpRange range : treeSet) {
            // Not-allowed blocks are left out here, so they affect the result only through the
            // splits above.
            if (!range.allowed) continue;
            vector.add(range);
        }
        return vector;
    }
}
