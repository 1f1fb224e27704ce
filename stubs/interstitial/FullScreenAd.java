// Stand-in for the Mobile Ads SDK's InterstitialAd type that the interstitial load callback receives.
package interstitial;

public abstract class FullScreenAd {
}
