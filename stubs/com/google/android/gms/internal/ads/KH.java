// Stand-in (compile only) for a media period (lI) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public interface KH extends hI {
    void a(long positionUs);

    long b(long positionUs);

    boolean d(IF loadingInfo);

    long e(long positionUs, eG seekParameters);

    long f();

    mI h();

    void i();

    long j();

    void k(JH callback, long positionUs);

    long l(CI[] selections, boolean[] mayRetainStreamFlags, fI[] streams, boolean[] streamResetFlags, long positionUs);

    boolean m();

    void n(long positionUs);

    long s();
}
