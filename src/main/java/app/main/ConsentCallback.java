/*
 * Handles consent form callbacks for MainActivity and saves the user's choice to preferences.
 * Method a records the returned status, or shows message code -9 when its flag is true. Method b
 * calls h on the activity's consent form if one is set.
 */
package app.main;

import app.vpn.util.VpnUtils;

import com.alvadex.sstp.MainActivity;
import com.alvadex.sstp.MainReceiver;
import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentStatus;

import java.util.concurrent.atomic.AtomicBoolean;

public final class ConsentCallback extends ConsentFormListener {
    public final MainActivity activity;

    public ConsentCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // com.google.ads.consent.ConsentFormListener
    public final void a(ConsentStatus consentStatus, Boolean bool) {
        Boolean bool2 = Boolean.TRUE;
        // A true flag stops here, so no preference is written for that call.
        if (bool.equals(bool2)) {
            this.activity.showMessage(null, -9);
            return;
        }
        if (consentStatus != null) {
            ConsentStatus consentStatus2 = ConsentStatus.UNKNOWN;
            // UNKNOWN only clears the consent flag; the personalized value is left as it was.
            if (consentStatus == consentStatus2) {
                AtomicBoolean atomicBoolean = MainReceiver.systemDialogFlag;
                VpnUtils.putPrefValue(Boolean.FALSE, "consent");
            } else {
                AtomicBoolean atomicBoolean2 = MainReceiver.systemDialogFlag;
                // Any other status counts as consent. personalized is true only for PERSONALIZED,
                // so NON_PERSONALIZED saves false.
                Boolean boolValueOf = Boolean.valueOf(consentStatus == ConsentStatus.PERSONALIZED);
                Boolean bool3 = (Boolean) VpnUtils.putPrefValue(boolValueOf, "personalized");
                VpnUtils.putPrefValue(bool2, "consent");
            }
        }
    }

    @Override // com.google.ads.consent.ConsentFormListener
    public final void b() {
        ConsentForm consentForm = this.activity.consentForm;
        if (consentForm != null) {
            consentForm.h();
        }
    }
}
