// Stand-in (compile only) for a Mobile Ads SDK type held by FontTask.NewApiDeferral, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public class G1_2 {
}
