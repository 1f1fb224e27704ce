// Stand-in (compile only) for a time-offset sample stream (lI) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public class kI implements fI {
    public final fI a;

    public kI(fI stream, long offsetUs) {
        this.a = stream;
    }
}
