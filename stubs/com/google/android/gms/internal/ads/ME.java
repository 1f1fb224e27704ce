// Stand-in (compile only) for a provider (Il) of the Google Mobile Ads SDK, named as R8 left it; nothing runs it.
package com.google.android.gms.internal.ads;

public interface ME extends RE {
}
