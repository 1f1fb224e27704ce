// Stand-in for the Mobile Ads SDK's AdLoadCallback (app open, interstitial and rewarded interstitial loads).
package adload;

import ads.LoadError;

public abstract class LoadCallback {
    public void onAdLoaded(Object ad) {
    }

    public void onAdFailedToLoad(LoadError error) {
    }
}
