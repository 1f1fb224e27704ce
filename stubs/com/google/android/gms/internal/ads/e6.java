// Stand-in (compile only) for a binder stub base (ll) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public class e6 {
    public e6(String descriptor) {
    }

    public boolean x3(int code, android.os.Parcel data, android.os.Parcel reply) {
        return false;
    }
}
