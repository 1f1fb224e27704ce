// Stand-in (compile only) for parcel helpers (ll) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public final class f6 {
    private f6() {
    }

    public static Object a(android.os.Parcel parcel, android.os.Parcelable.Creator creator) {
        return null;
    }

    public static void b(android.os.Parcel parcel) {
    }

    public static void d(android.os.Parcel parcel, android.os.Parcelable value) {
    }

    public static void e(android.os.Parcel parcel, Object binder) {
    }
}
