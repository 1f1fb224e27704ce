// STAND-IN for Play Billing's copy of ImmutableList, named as R8 left it; j is only read as a class-init barrier.
package com.google.android.gms.internal.play_billing;

public final class q_2 {

    public static final o_2 j = new o_2();

    private q_2() {}
}
