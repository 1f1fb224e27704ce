/*
 * Routes a BillingResult to MainVpnService by mode: mode 0 passes it to onProductDetails with a
 * handler wrapping a new empty list, and every other mode passes it to onAcknowledged. The value
 * must be a BillingResult or the cast throws.
 */
package app.billing;

import com.alvadex.sstp.MainVpnService;

import java.util.ArrayList;

import java.util.function.Consumer;

public final class VpnResultConsumer implements Consumer<Object> {
    public final int mode;
    public final MainVpnService service;

    public VpnResultConsumer(int mode, MainVpnService service) {
        this.mode = mode;
        this.service = service;
    }

    @Override // functions.ValueConsumer
    public final void accept(Object value) {
        switch (mode) {
            case 0:
                BillingResult billingResult = (BillingResult) value;
                ArrayList list = new ArrayList<>();
                new ArrayList<>();
                BillingCallbackHandler handler = new BillingCallbackHandler(list);
                service.onProductDetails(billingResult, handler);
                return;
            default:
                service.onAcknowledged((BillingResult) value);
                return;
        }
    }
}
