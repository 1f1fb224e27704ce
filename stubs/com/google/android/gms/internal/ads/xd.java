// Stand-in for the Mobile Ads SDK's rewarded interstitial ad (RewardedInterstitialAd), named as R8 left it. Every load answers "No fill.", so no ad exists.
package com.google.android.gms.internal.ads;

import adload.LoadCallback;
import ads.LoadError;
import android.content.Context;

public class xd {
    public static void load(Context context, String adUnitId, LoadCallback callback) {
        callback.onAdFailedToLoad(new LoadError(3, "No fill."));
    }
}
