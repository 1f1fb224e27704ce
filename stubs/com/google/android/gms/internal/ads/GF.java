// Stand-in (compile only) for a loading-info builder (lI) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public class GF {
    public long a;
    public float b;
    public long c;

    public GF(int unused) {
    }
}
