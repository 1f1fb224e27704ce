// Stand-in (compile only) for a class R8 merged: emoji2's MetadataRepoLoaderCallback (i = onLoaded, h = onFailed),
// used by DeferredTask kind 1 and FontTask.ComposeCallback, and two statics AppHelpers.computeCidrBounds keeps.
package com.google.android.gms.internal.play_billing;

import java.net.InetAddress;

public class p0_2 {
    public static InetAddress b;
    public static int c;

    public void i(Object metadataRepo) {
    }

    public void h(Throwable error) {
    }
}
