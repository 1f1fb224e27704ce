/*
 * Stores a loaded app-open ad on MainActivity and sets that field to null when loading fails, so
 * after a failure it does not keep an older ad.
 */
package app.main;

import android.util.Log;

import adload.LoadCallback;

import ads.LoadError;

import kotlin.jvm.internal.Intrinsics;

import com.alvadex.sstp.MainActivity;
import com.google.android.gms.internal.ads.D6;

public final class AppOpenCallback extends LoadCallback {
    public final MainActivity activity;

    public AppOpenCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // adload.LoadCallback
    public final void onAdLoaded(Object obj) {
        D6 adObject = (D6) obj;
        // The cast above throws if the loaded object is not a D6, and a null ad throws here before
        // anything is stored.
        Intrinsics.checkNotNullParameter(adObject, "appOpenAd");
        this.activity.appOpenAd = adObject;
    }

    @Override // adload.LoadCallback
    public final void onAdFailedToLoad(LoadError error) {
        Log.e("adError", "The app open ad failed to load. \r\n" + error.message);
        this.activity.appOpenAd = null;
    }
}
