// STAND-IN (compile only) for the Mobile Ads SDK's flag definitions, named as R8 left it; O0 is the text-zoom flag
// that WorkerTask mode 4 reads.
package com.google.android.gms.internal.ads;

public final class h8 {

    public static final Object O0 = new Object();

    private h8() {}
}
