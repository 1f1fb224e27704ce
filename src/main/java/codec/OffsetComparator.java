/*
 * Orders blocks by the position their type holds in the container's indexMap. CompositeBlock.write
 * uses it to sort blocks into output order.
 */
package codec;

import java.util.Comparator;
import java.util.Map;

public final class OffsetComparator implements Comparator {
    public final CompositeBlock blockContainer;

    public OffsetComparator(CompositeBlock container) {
        this.blockContainer = container;
    }

    @Override
    public final int compare(Object o1, Object o2) {
        Block first = (Block)o1;
        // The map is looked up on each comparison, so it sees the positions that write added just
        // before sorting.
        Map indexMap = (Map)this.blockContainer.indexMap;
        Integer firstOrder = (Integer)indexMap.get(first.getType());
        Block second = (Block)o2;
        Integer secondOrder = (Integer)indexMap.get(second.getType());
        if (firstOrder == secondOrder) {
            return 0;
        } else if (firstOrder == null) {
            return -1;
        } else if (secondOrder == null) {
            return 1;
        } else {
            Comparable order = firstOrder;
            return order.compareTo(secondOrder);
        }
    }
}
