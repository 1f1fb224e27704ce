// STAND-IN (compile only) for androidx.activity's ActivityResultCallback, which BillingCallbackHandler implements
// for Play Billing's ProxyBillingActivityV2; nothing calls it.
package activityresult;

public interface ResultCallback {

    void onActivityResult(Object result);
}
