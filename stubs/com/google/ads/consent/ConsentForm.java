// Stand-in for the legacy Consent SDK's ConsentForm: load() reports the form loaded, h() (show) closes it at once
// with the status given (UNKNOWN unless a caller set another) and no ad-free choice.
package com.google.ads.consent;

import android.content.Context;

public class ConsentForm {
    public static ConsentStatus statusGiven = ConsentStatus.UNKNOWN;

    private final ConsentFormListener listener;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.listener = listener;
    }

    public void load() {
        listener.b();
    }

    public void h() {
        listener.a(statusGiven, Boolean.FALSE);
    }
}
