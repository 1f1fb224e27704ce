// Stand-in (compile only) for a bandwidth-meter event listener (II) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public interface mG {
}
