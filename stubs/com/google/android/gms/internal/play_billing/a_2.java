// STAND-IN for the Play Store billing service proxy (IInAppBillingService.Stub.Proxy), named as R8 left it.
// It exists only once a test has set BillingConnection.testPurchases, and answers with those purchases.
package com.google.android.gms.internal.play_billing;

import android.os.Bundle;
import android.os.RemoteException;

import billing.BillingConnection;

import com.android.billingclient.api.Purchase;

import java.util.ArrayList;
import java.util.List;

public final class a_2 implements c_2 {

    /** getPurchases */
    public Bundle z3(String packageName, String continuationToken) throws RemoteException {
        return A3(9, packageName, continuationToken, null);
    }

    /** getPurchasesExtraParams: one page holding every test purchase. */
    public Bundle A3(int apiVersion, String packageName, String continuationToken, Bundle extraParams) throws RemoteException {
        ArrayList<String> items = new ArrayList<>();
        ArrayList<String> data = new ArrayList<>();
        ArrayList<String> signatures = new ArrayList<>();
        List<Purchase> purchases = BillingConnection.testPurchases;
        if (purchases != null) {
            for (Purchase purchase : purchases) {
                items.add(purchase.c.optString("productId"));
                data.add(purchase.c.toString());
                // Every signature is empty here. The Play Store returns each purchase's own
                // signature in this list.
                signatures.add("");
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }
}
