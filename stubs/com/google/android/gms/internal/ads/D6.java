// Stand-in for the Mobile Ads SDK's app open ad (AppOpenAd), named as R8 left it. Every load answers "No fill.", so no ad exists.
package com.google.android.gms.internal.ads;

import adload.LoadCallback;
import ads.LoadError;
import android.content.Context;

public class D6 {
    public static void load(Context context, String adUnitId, LoadCallback callback) {
        callback.onAdFailedToLoad(new LoadError(3, "No fill."));
    }
}
