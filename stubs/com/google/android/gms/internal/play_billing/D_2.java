// Stand-in (compile only) for a node type of the AbstractFuture copy in Play Billing (parameter of VpnUtils' abstract library members), named as R8 left it; nothing runs it.
package com.google.android.gms.internal.play_billing;

public class D_2 {
}
