// STAND-IN for Play Billing's BillingClient.Builder, under the emoji2 name R8 merged it into
// (c the purchases listener, a the PendingPurchasesParams, a() whether billing overrides testing is on).
package androidx.emoji2.text;

import android.content.Context;

public final class f_2 {

    public Object c;
    public Object a;

    public f_2(Context context) {}

    /** Billing overrides testing is never on. */
    public boolean a() {
        return false;
    }
}
