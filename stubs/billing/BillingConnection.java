// STAND-IN for Play Billing's BillingClientImpl (the BillingClient; R8 name t0.a_2), which no registry serves.
// It answers as a device without Play Billing: setup gives BILLING_UNAVAILABLE (3), isReady() is false and every
// query answers an empty list, so nothing is ever bought. Only a test may set testPurchases: the client then
// connects and owns those purchases. Nothing in the app sets it.
package billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.billing.BillingCallbackHandler;
import app.billing.BillingClientStateListener;
import app.billing.BillingResult;
import app.billing.OfferDetails;
import app.billing.Product;
import app.billing.ProductQueryParams;
import app.billing.g;

import com.android.billingclient.api.Purchase;
import com.google.android.gms.internal.play_billing.a_2;
import com.google.android.gms.internal.play_billing.c_2;
import com.google.android.gms.internal.play_billing.t_2;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import f1.i_2;
import util.Pair;

public class BillingConnection {

    /** Test-only hook: the purchases a connected client owns. Nothing in the app sets it. */
    public static volatile List<Purchase> testPurchases;

    // Read by the queryPurchases callable (WorkerTask mode 6).
    public final Object lock = new Object();
    public c_2 service;
    public final Context context;
    public final boolean pendingPurchasesEnabled = true;
    public final Object settings = new Object();
    public final long requestTimestamp = System.currentTimeMillis();
    public final String libraryVersion = "8.0.0";
    public final String sessionId = UUID.randomUUID().toString();
    public final boolean hasApi26 = true;
    public final boolean hasApi24 = true;
    public final boolean hasApi19 = true;

    private final g listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public BillingConnection(i_2 pendingPurchasesParams, Context context, g listener, androidx.emoji2.text.f_2 builder) {
        this.context = context;
        this.listener = listener;
    }

    public BillingConnection(i_2 pendingPurchasesParams, Context context, androidx.emoji2.text.f_2 builder) {
        this(pendingPurchasesParams, context, null, builder);
    }

    /** Connected only after a setup made while the test's purchases are set, and only while they are. */
    public boolean isReady() {
        synchronized (lock) {
            if (testPurchases == null) {
                service = null;
            }
            return service != null;
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        if (testPurchases == null) {
            stateListener.onBillingSetupFinished(BillingStatuses.BILLING_UNAVAILABLE);
            return;
        }
        synchronized (lock) {
            service = new a_2();
        }
        stateListener.onBillingSetupFinished(BillingStatuses.OK);
    }

    /** queryProductDetailsAsync: the details of the asked products, or an empty list when not connected. */
    public void queryProducts(ProductQueryParams params, g productListener) {
        ArrayList<OfferDetails> details = new ArrayList<>();
        if (!isReady()) {
            productListener.onProductDetails(BillingStatuses.SERVICE_DISCONNECTED, new BillingCallbackHandler(details));
            return;
        }
        for (Object product : (List<?>) params.productList) {
            details.add(new OfferDetails(((Product) product).productId, "offer-token"));
        }
        productListener.onProductDetails(BillingStatuses.OK, new BillingCallbackHandler(details));
    }

    /** Submits a billing call; onTimeout runs on the handler if it is not done in time. Null if it cannot run. */
    public static Future g(Callable callable, long timeoutMillis, Runnable onTimeout, Handler handler, ExecutorService executor) {
        final Future future;
        try {
            future = executor.submit(callable);
        } catch (RuntimeException e) {
            t_2.h("BillingClient", "Async task throws exception!");
            return null;
        }
        handler.postDelayed(() -> {
            if (!future.isDone() && !future.isCancelled()) {
                future.cancel(true);
                onTimeout.run();
            }
        }, (long) (timeoutMillis * 0.95d));
        return future;
    }

    public Handler t() {
        return handler;
    }

    public ExecutorService f() {
        return executor;
    }

    /** The result given when a call cannot be scheduled. */
    public BillingResult w() {
        return isReady() ? BillingStatuses.INTERNAL_ERROR : BillingStatuses.SERVICE_DISCONNECTED;
    }

    /** isFeatureSupported of the feature the app asks about. */
    public BillingResult b() {
        return isReady() ? BillingStatuses.OK : BillingStatuses.SERVICE_DISCONNECTED;
    }

    /** launchBillingFlow: shows nothing; a connected client reports the test's purchases as bought. */
    public BillingResult c(Activity activity, K.a_2 params) {
        // Reports purchases before returning, unlike Play Billing, which reports them after the
        // purchase screen.
        BillingResult result = isReady() ? BillingStatuses.OK : BillingStatuses.SERVICE_DISCONNECTED;
        if (listener != null) {
            listener.onPurchasesUpdated(result, isReady() ? testPurchases : null);
        }
        return result;
    }

    /** acknowledgePurchase. */
    public void a(X.a_2 params, g ackListener) {
        // Ignores the token in params; Play Billing acknowledges only the purchase it names.
        ackListener.onAcknowledged(isReady() ? BillingStatuses.OK : BillingStatuses.SERVICE_DISCONNECTED);
    }

    /** Logs a billing event; the stand-in keeps no telemetry. */
    public void logEvent(int reason, int operation, BillingResult result) {
    }

    /** The answer of a failed purchases query: no list, the status. */
    public Pair errorResult(BillingResult status, int reason, String message, Throwable error) {
        t_2.h("BillingClient", message);
        logEvent(reason, 9, status);
        return new Pair(status, null, reason, false);
    }
}
