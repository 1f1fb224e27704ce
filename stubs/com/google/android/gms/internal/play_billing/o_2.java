// STAND-IN for the type of Play Billing's ImmutableList class-init barrier field q_2.j, named as R8 left it.
package com.google.android.gms.internal.play_billing;

public final class o_2 {
}
