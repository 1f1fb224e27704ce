/*
 * Pairs a Handler with an mG value and a mutable boolean flag that starts false.
 */
package com.google.android.gms.internal.ads;

import android.os.Handler;

public final class II {
    public final Handler a;
    public final mG b;
    public boolean c;

    public II(Handler handler, mG eventListener) {
        this.a = handler;
        this.b = eventListener;
    }
}
