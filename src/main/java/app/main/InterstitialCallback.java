/*
 * Keeps the most recently loaded interstitial ad on MainActivity and sets that field to null when
 * a load fails.
 */
package app.main;

import android.util.Log;

import adload.LoadCallback;

import ads.LoadError;

import kotlin.jvm.internal.Intrinsics;

import com.alvadex.sstp.MainActivity;
import com.google.android.gms.internal.ads.Ea;

import interstitial.FullScreenAd;

public final class InterstitialCallback extends LoadCallback {
    public final MainActivity activity;

    public InterstitialCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // adload.LoadCallback
    public final void onAdLoaded(Object obj) {
        FullScreenAd adObject = (FullScreenAd) obj;
        Intrinsics.checkNotNullParameter(adObject, "interstitialAd");
        // The object arrives as a FullScreenAd but is stored as Ea, so any other FullScreenAd type
        // throws ClassCastException here; a null throws one line earlier.
        this.activity.interstitialAd = (Ea) adObject;
    }

    @Override // adload.LoadCallback
    public final void onAdFailedToLoad(LoadError error) {
        Log.e("adError", "The interstitial ad failed to load. \r\n" + error.message);
        this.activity.interstitialAd = null;
    }
}
