// Stand-in (compile only) for seek parameters (lI) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public class eG {
}
