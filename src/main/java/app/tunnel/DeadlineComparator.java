/*
 * Orders two elements for a queue; in the deadline mode it compares the two long deadlines and
 * returns -1, 0 or 1, so earlier deadlines sort first and equal deadlines tie.
 */
package app.tunnel;

import java.util.Comparator;

/**
 * Mode 0 orders pending packets by deadline; any other mode uses natural ordering.
 */
public final class DeadlineComparator implements Comparator {
    public final int mode;

    public DeadlineComparator(int mode) {
        this.mode = mode;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        switch (this.mode) {
            default:
                return ((Comparable) o1).compareTo(o2);
            case 0:
                long deadline1 = ((PendingPacket) o1).deadline;
                long deadline2 = ((PendingPacket) o2).deadline;
                return deadline1 < deadline2 ? -1 : deadline1 == deadline2 ? 0 : 1;
        }
    }
}
