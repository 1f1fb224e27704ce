package app.billing;

/**
 * Listener to the result of the billing setup.
 */
public interface BillingClientStateListener {

    /** Callback for setup process which called when setup task is finished. */
    void onBillingSetupFinished(BillingResult billingResult);

    /** Callback for when BillingClient disconnects from the Billing Service. */
    void onBillingServiceDisconnected();
}
