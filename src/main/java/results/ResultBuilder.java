/*
 * Holds a response code and a debug message in public fields, and build copies both into a new
 * BillingResult each time it is called.
 */
package results;

import app.billing.BillingResult;

/**
 * Builder of {@link BillingResult}.
 */
public final class ResultBuilder {

    public int responseCode;
    public String debugMessage = "";

    public BillingResult build() {
        BillingResult billingResult = new BillingResult();
        billingResult.responseCode = responseCode;
        billingResult.debugMessage = debugMessage;
        return billingResult;
    }
}
