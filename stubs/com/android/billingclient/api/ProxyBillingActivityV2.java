// STAND-IN (compile only) for Play Billing's ProxyBillingActivityV2, whose result callback BillingCallbackHandler
// holds; nothing starts it.
package com.android.billingclient.api;

import android.app.Activity;
import android.os.ResultReceiver;

public class ProxyBillingActivityV2 extends Activity {

    /** The receiver of the external offer dialog's result. */
    public ResultReceiver F;
}
