/*
 * Reacts to full-screen ad events for MainActivity. When an ad is dismissed it clears all three of
 * the activity's ad fields, so each must be loaded again before it can show, and it may post
 * message code -6. A failed show is only logged. hideAdViews hides banner views found two levels
 * inside the activity's scroll view.
 */
package app.main;

import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import ads.BannerView;
import ads.ContentCallback;

import kotlin.jvm.internal.Intrinsics;

import com.alvadex.sstp.MainActivity;

import failures.AdFailure;

import java.lang.ref.Reference;

public final class AdDismissCallback extends ContentCallback {
    public final MainActivity activity;
    public final boolean showToast;
    public final boolean reportDismissed;

    public AdDismissCallback(MainActivity mainActivity, boolean showToast, boolean reportDismissed) {
        this.activity = mainActivity;
        this.showToast = showToast;
        this.reportDismissed = reportDismissed;
    }

    @Override // ads.ContentCallback
    public final void hideAdViews() {
        int childCount;
        MainActivity mainActivity = this.activity;
        // scrollView is a late-set property: reading it before it is assigned throws, while a
        // collected referent just yields zero children.
        Reference reference = mainActivity.scrollView;
        if (reference == null) {
            Intrinsics.throwUninitializedPropertyAccessException("scrollView");
            throw null;
        }
        ScrollView scrollView = (ScrollView) reference.get();
        if (scrollView != null) {
            childCount = scrollView.getChildCount();
        } else {
            childCount = 0;
        }
        for (int i = 0; i < childCount; i++) {
            // The reference is read again on every pass; if the ScrollView has been collected
            // meanwhile, the child lookup yields null and that pass is skipped.
            Reference reference2 = mainActivity.scrollView;
            if (reference2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("scrollView");
                throw null;
            }
            ScrollView scrollView2 = (ScrollView) reference2.get();
            View childAt = scrollView2 != null ? scrollView2.getChildAt(i) : null;
            if (childAt instanceof LinearLayout) {
                LinearLayout linearLayout = (LinearLayout) childAt;
                int childCount2 = linearLayout.getChildCount();
                for (int i2 = 0; i2 < childCount2; i2++) {
                    View childAt2 = linearLayout.getChildAt(i2);
                    // Only direct BannerView children of a LinearLayout are hidden; banners nested
                    // deeper or placed differently stay visible.
                    if (childAt2 instanceof BannerView) {
                        ((BannerView) childAt2).setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    @Override // ads.ContentCallback
    public final void onAdDismissed() {
        MainActivity mainActivity = this.activity;
        mainActivity.appOpenAd = null;
        mainActivity.interstitialAd = null;
        mainActivity.rewardedInterstitialAd = null;
        // The message is posted only when showToast is false and reportDismissed is true.
        if (!this.showToast && this.reportDismissed) {
            mainActivity.showMessage(null, -6);
        }
    }

    @Override // ads.ContentCallback
    public final void onAdFailedToShow(AdFailure error) {
        Log.e("adError", "The ad failed to show. \r\n" + error.message);
    }
}
