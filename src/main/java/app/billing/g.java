package app.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * The billing listeners MainVpnService answers: acknowledgement, product details, purchase updates
 * and the purchases query.
 */
public interface g {

    void onAcknowledged(BillingResult billingResult);

    void onProductDetails(BillingResult billingResult, BillingCallbackHandler productDetailsResult);

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);

    /**
     * The purchases query's answer: billingResult carries the status, purchases what it returned.
     */
    void acknowledgePurchases(BillingResult billingResult, List<Purchase> purchases);
}
