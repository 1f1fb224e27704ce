// STAND-IN for Play Billing's copy of ImmutableMap (the type of j_2.k), named as R8 left it.
package com.google.android.gms.internal.play_billing;

import java.util.HashMap;

public final class z extends HashMap<Integer, j_2> {
}
