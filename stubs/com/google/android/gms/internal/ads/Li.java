// Stand-in (compile only) for a dependency type that Il hands to Gl of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public class Li {
}
