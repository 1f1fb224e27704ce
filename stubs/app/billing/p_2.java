// STAND-IN for Play Billing's BillingClientTestingImpl (the client used when billing overrides testing is on),
// named as R8 left it. The stand-in builder never turns that on, so nothing builds it.
package app.billing;

import android.content.Context;

import billing.BillingConnection;

import f1.i_2;

public final class p_2 extends BillingConnection {

    public p_2(i_2 pendingPurchasesParams, Context context, g listener, androidx.emoji2.text.f_2 builder) {
        super(pendingPurchasesParams, context, listener, builder);
    }

    public p_2(i_2 pendingPurchasesParams, Context context, androidx.emoji2.text.f_2 builder) {
        super(pendingPurchasesParams, context, builder);
    }
}
