/*
 * Delivers a SERVICE_TIMEOUT result to MainVpnService for one of three billing operations, chosen
 * by actionType. Each branch first records the timeout through reporter.logEvent with 24 and a
 * branch-specific code of 3, 7 or 9. It then completes the matching callback: type 0 calls
 * onAcknowledged, type 1 calls onProductDetails with a handler wrapping u_2.m, and any other type
 * calls acknowledgePurchases with u_2.m.
 */
package app.billing;

import com.alvadex.sstp.MainVpnService;
import com.google.android.gms.internal.play_billing.o_2;
import com.google.android.gms.internal.play_billing.q_2;
import com.google.android.gms.internal.play_billing.u_2;

import billing.BillingConnection;
import billing.BillingStatuses;

public final class VpnServiceAction implements Runnable {
    public final MainVpnService service;
    public final int actionType;
    public final BillingConnection reporter;

    public VpnServiceAction(BillingConnection reporter, MainVpnService service, int actionType) {
        this.actionType = actionType;
        this.reporter = reporter;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int actionType = this.actionType;
        final MainVpnService service = this.service;
        final BillingConnection reporter = this.reporter;
        // Any actionType other than 0 or 1, such as 5 or -1, takes the acknowledgePurchases
        // branch.
        switch (actionType) {
            case 0:
                final BillingResult billingResult = BillingStatuses.SERVICE_TIMEOUT;
                reporter.logEvent(24, 3, billingResult);
                service.onAcknowledged(billingResult);
                return;
            case 1:
                final BillingResult billingResult2 = BillingStatuses.SERVICE_TIMEOUT;
                reporter.logEvent(24, 7, billingResult2);
                final o_2 empty = q_2.j;
                final u_2 emptyList = u_2.m;
                service.onProductDetails(billingResult2, new BillingCallbackHandler(emptyList));
                return;
            default:
                final BillingResult billingResult3 = BillingStatuses.SERVICE_TIMEOUT;
                reporter.logEvent(24, 9, billingResult3);
                final o_2 listenerKey = q_2.j;
                final u_2 emptyList2 = u_2.m;
                service.acknowledgePurchases(billingResult3, emptyList2);
                return;
        }
    }
}
