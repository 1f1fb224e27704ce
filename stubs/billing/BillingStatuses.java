// STAND-IN for Play Billing's constant BillingResults (the library's internal holder of ready-made results).
package billing;

import app.billing.BillingResult;

import results.ResultBuilder;

public final class BillingStatuses {

    public static final BillingResult OK = of(0, "");
    public static final BillingResult SERVICE_DISCONNECTED = of(-1, "Service connection is disconnected.");
    public static final BillingResult SERVICE_TIMEOUT = of(-3, "Timeout communicating with service.");
    public static final BillingResult BILLING_UNAVAILABLE = of(3, "Billing service unavailable on device.");
    public static final BillingResult ITEM_TYPE_INVALID = of(5, "Invalid product type.");
    public static final BillingResult INTERNAL_ERROR = of(6, "An internal error occurred.");

    private BillingStatuses() {}

    private static BillingResult of(int responseCode, String debugMessage) {
        ResultBuilder builder = BillingResult.newBuilder();
        builder.responseCode = responseCode;
        builder.debugMessage = debugMessage;
        return builder.build();
    }
}
