// Stand-in for the Mobile Ads SDK's FullScreenContentCallback (shown, dismissed, failed to show). No ad loads, so none is shown.
package ads;

import failures.AdFailure;

public abstract class ContentCallback {
    public void hideAdViews() {
    }

    public void onAdDismissed() {
    }

    public void onAdFailedToShow(AdFailure error) {
    }
}
