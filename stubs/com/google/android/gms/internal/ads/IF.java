// Stand-in (compile only) for a loading info (lI) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public class IF {
    public final long a;
    public final float b;
    public final long c;

    public IF(GF builder) {
        this.a = builder.a;
        this.b = builder.b;
        this.c = builder.c;
    }
}
