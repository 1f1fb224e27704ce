// Stand-in for the legacy Consent SDK's ConsentFormListener: a = onConsentFormClosed(status, userPrefersAdFree),
// b = onConsentFormLoaded.
package com.google.ads.consent;

public abstract class ConsentFormListener {
    public void a(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
    }

    public void b() {
    }
}
