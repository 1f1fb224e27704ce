/*
 * Reads and writes a sequence of Blocks. Recognized blocks are exposed by a subclass's
 * createBlocks, and unrecognized ones are kept in children. read keeps calling readBlock until
 * length bytes are consumed, recording the position at which each type appeared. write gives
 * positions to types not yet seen, then sorts blocks by position, so the output keeps the order in
 * which blocks were read. measure sums the child sizes, which is also what read subtracts.
 */
package codec;

import error.InvalidPacketException;

import protocol.Packet;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import assertion.Assertions;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class CompositeBlock implements Packet {
    /**
     * indexMap maps a type byte to a position, and children is the list of RawBlocks. Both are
     * typed Object and cast where they are used, so a subclass must set them to a Map and a List
     * before measure or write runs.
     */
    public Object indexMap;
    public Object children;
    public int length = 0;

    @Override
    public int measure() {
        ArrayList blocks = this.collectBlocks();

        int size = 0;
        for(Iterator iterator = blocks.iterator(); iterator.hasNext(); ) {
            Block element = (Block)iterator.next();
            size += element.measure();
        }

        return size;
    }

    public abstract ArrayList createBlocks();

    /**
     * Recognized blocks come first, then children; e.g. first, second and one raw block give a
     * list of three in that order.
     */
    public ArrayList collectBlocks() {
        Collection created = this.createBlocks();
        Iterable children = (List)this.children;
        if (children instanceof Collection) {
            Collection childCollection = (Collection)children;
            int capacity = created.size() + childCollection.size();
            ArrayList combined = new ArrayList(capacity);
            combined.addAll(created);
            combined.addAll(childCollection);
            return combined;
        }

        ArrayList combined = new ArrayList(created);
        if (children instanceof Collection) {
            combined.addAll((Collection)children);
        } else {
            for (Object child : children) {
                combined.add(child);
            }
        }

        return combined;
    }

    @Override
    public void read(ByteBuffer buffer) throws InvalidPacketException {
        Intrinsics.checkNotNullParameter(buffer, "buffer");
        // remaining starts at length minus the blocks already present. Example: a kind-0 BlockSet
        // with length 12 reads two 6-byte SmallBlocks: 12-6=6, then 6-6=0, and the loop ends.
        int remaining = this.length - this.measure();
        Map typeToOffset = new LinkedHashMap();
        List rawBlocks = new ArrayList();
        int offset = 0;

        while(true) {
            // If a block measures more than remains, this assertion fails, so child sizes must sum
            // exactly to length.
            Assertions.assertTrue(remaining >= 0);

            if (remaining == 0) {
                this.indexMap = typeToOffset;
                this.children = CollectionsKt.toList(rawBlocks);
                return;
            }

            // measure() is taken after the block's read, so DataBlock and RawBlock sizes include
            // the payload they just consumed.
            Block block = this.readBlock(buffer);
            // A repeated type overwrites its earlier position with the later one.
            typeToOffset.put(block.getType(), offset);
            remaining -= block.measure();
            // Only RawBlocks go into children; recognized blocks are reached through the
            // subclass's own fields.
            if (block instanceof RawBlock) {
                rawBlocks.add(block);
            }

            ++offset;
        }
    }

    public abstract Block readBlock(ByteBuffer buffer) throws InvalidPacketException;

    @Override
    public void write(ByteBuffer buffer) {
        // This map is changed in place: positions added here remain for later writes and
        // comparisons.
        Map indexMap = (Map)this.indexMap;
        Iterable values = indexMap.values();
        Intrinsics.checkNotNullParameter(values, "<this>");
        Iterator iterator = values.iterator();
        Comparable max;
        if (!iterator.hasNext()) {
            max = null;
        } else {
            max = (Comparable)iterator.next();
            while (iterator.hasNext()) {
                Comparable candidate = (Comparable)iterator.next();
                if (max.compareTo(candidate) < 0) {
                    max = candidate;
                }
            }
        }

        Integer maxIndex = (Integer)max;
        // Block types without an index are numbered after the current highest index
        int nextIndex = maxIndex != null ? maxIndex + 1 : 0;
        iterator = this.collectBlocks().iterator();

        while(iterator.hasNext()) {
            Block element = (Block)iterator.next();
            // Example: with {3:0, -127:1}, a block of type 1 that was never read gets position 2.
            if (!indexMap.containsKey(element.getType())) {
                indexMap.put(element.getType(), nextIndex++);
            }
        }

        // The list is collected again after every type has a position. Arrays.sort on objects is
        // stable, so blocks sharing a type keep their collectBlocks order.
        ArrayList blocks = this.collectBlocks();
        OffsetComparator comparator = new OffsetComparator(this);
        List sorted;
        if (blocks.size() <= 1) {
            sorted = CollectionsKt.toList(blocks);
        } else {
            Object[] array = blocks.toArray(new Object[0]);
            Intrinsics.checkNotNullParameter(array, "<this>");
            if (array.length > 1) {
                Arrays.sort(array, comparator);
            }

            sorted = ArraysKt.asList(array);
        }

        Iterator sortedIterator = sorted.iterator();

        while(sortedIterator.hasNext()) {
            Block element = (Block)sortedIterator.next();
            element.write(buffer);
        }

    }

    public CompositeBlock() {
    }
}
