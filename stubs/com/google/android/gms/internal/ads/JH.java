// Stand-in (compile only) for a media period callback (lI) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public interface JH {
    void c(hI source);

    void g(KH mediaPeriod);
}
