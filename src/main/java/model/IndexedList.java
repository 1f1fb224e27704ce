/*
 * Pairs an index with a copy of a list. Equality, hash and string form depend only on the list, so
 * two instances with different indexes but equal elements are equal.
 */
package model;

import java.util.ArrayList;

public final class IndexedList {
    public final int index;

    public final ArrayList array;

    public IndexedList(int index, ArrayList array) {
        // Copying means that adding to or removing from the caller's list later does not change
        // this object's equality or hash.
        this.array = new ArrayList(array);
        this.index = index;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof IndexedList) {
            IndexedList i = (IndexedList) obj;
            return this.array.equals(i.array);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return this.array.hashCode();
    }

    @Override
    public String toString() {
        return "{ " + this.array + " }";
    }
}
