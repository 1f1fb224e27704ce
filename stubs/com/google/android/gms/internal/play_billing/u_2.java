// STAND-IN for Play Billing's copy of RegularImmutableList; m is its empty list (ImmutableList.of()).
package com.google.android.gms.internal.play_billing;

import java.util.AbstractList;

public final class u_2<E> extends AbstractList<E> {

    public static final u_2 m = new u_2();

    private u_2() {}

    @Override
    public E get(int index) {
        throw new IndexOutOfBoundsException("Index: " + index);
    }

    @Override
    public int size() {
        return 0;
    }
}
