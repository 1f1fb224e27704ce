// Stand-in (compile only) for a native ad listener (ll) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public interface nk {
    void A();

    void g(android.os.Bundle bundle);

    boolean p(android.os.Bundle bundle);

    void j(android.os.Bundle bundle);
}
