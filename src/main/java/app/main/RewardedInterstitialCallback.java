/*
 * Keeps the most recently loaded rewarded interstitial ad on MainActivity, clearing that field
 * after a failed load so no earlier ad remains.
 */
package app.main;

import android.util.Log;

import adload.LoadCallback;

import ads.LoadError;

import kotlin.jvm.internal.Intrinsics;

import com.alvadex.sstp.MainActivity;
import com.google.android.gms.internal.ads.xd;

public final class RewardedInterstitialCallback extends LoadCallback {
    public final MainActivity activity;

    public RewardedInterstitialCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // adload.LoadCallback
    public final void onAdLoaded(Object obj) {
        xd adObject = (xd) obj;
        // A null ad throws here, and a loaded object that is not an xd throws on the cast above.
        Intrinsics.checkNotNullParameter(adObject, "rewardedInterstitialAd");
        this.activity.rewardedInterstitialAd = adObject;
    }

    @Override // adload.LoadCallback
    public final void onAdFailedToLoad(LoadError error) {
        Log.e("adError", "The rewared ad failed to load. \r\n" + error.message);
        this.activity.rewardedInterstitialAd = null;
    }
}
