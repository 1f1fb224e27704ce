// Stand-in (compile only) for an ad choices info (ll) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public class f9 {
}
