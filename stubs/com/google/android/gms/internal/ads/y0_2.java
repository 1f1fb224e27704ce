// STAND-IN for Play Billing's BillingFlowParams.SubscriptionUpdateParams.Builder, under the ads-package name
// R8 merged it into; j is its "no replacement" default flag.
package com.google.android.gms.internal.ads;

public final class y0_2 {

    public boolean j;

    public y0_2(int kind) {}
}
