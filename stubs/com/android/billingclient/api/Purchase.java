// STAND-IN for Play Billing's Purchase: the purchase JSON the Play Store returns, kept in c.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {

    /** The parsed purchase JSON. */
    public final JSONObject c;

    /**
     * The signature is dropped here. Play Billing's Purchase keeps it for getSignature.
     */
    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        this.c = new JSONObject(jsonPurchaseInfo);
    }
}
