/*
 * Serves as three unrelated callbacks over one untyped context field, and the field's required
 * type depends on which callback runs: a StringBuilder for head and tail, a ProxyBillingActivityV2
 * for onActivityResult, and a Continuation for onBillingSetupFinished. Each method casts the
 * field, so the creator must pass the matching object or the cast throws ClassCastException.
 * During traversal, head appends each text node and tail adds single spaces around flagged
 * elements.
 */
package app.billing;

import android.content.Intent;
import android.os.ResultReceiver;

import com.android.billingclient.api.ProxyBillingActivityV2;
import com.google.android.gms.internal.play_billing.t_2;

import activityresult.ResultCallback;
import activityresult.ResultData;
import kotlin.coroutines.Continuation;
import markup.ElementPart;
import markup.NodePart;
import markup.TextPart;
import traversal.NodeCallback;

public final class BillingCallbackHandler implements ResultCallback, BillingClientStateListener, NodeCallback {

    /**
     * The no-argument constructor leaves this null, so it must be set before any callback that
     * uses it.
     */
    public Object context;

    public BillingCallbackHandler() {}

    public BillingCallbackHandler(Object context) {
        this.context = context;
    }

    @Override // traversal.NodeCallback
    public void head(int depth, NodePart node) {
        StringBuilder sb = (StringBuilder) this.context;
        if (node instanceof TextPart) {
            ElementPart.appendText(sb, (TextPart) node);
        } else if (node instanceof ElementPart) {
            ElementPart element = (ElementPart) node;
            // a space separates elements whose tag has flag 4 set, and line breaks
            if (sb.length() <= 0 || !((element.tag.flags & 4) != 0 || element.nameIs("br")) || TextPart.endsWithWhitespace(sb)) {
                return;
            }
            sb.append(' ');
        }
    }

    @Override // activityresult.ResultCallback
    public void onActivityResult(Object result) {
        ProxyBillingActivityV2 billingActivityV2 = (ProxyBillingActivityV2) this.context;
        ResultData activityResult = (ResultData) result;
        Intent intent = activityResult.data;
        int responseCodeFromIntent = t_2.e(intent, "ProxyBillingActivityV2").responseCode;
        ResultReceiver resultReceiver = billingActivityV2.F;
        if (resultReceiver != null) {
            // The code and the intent's extras (null when no intent came back) are forwarded
            // before the activity finishes.
            resultReceiver.send(responseCodeFromIntent, intent == null ? null : intent.getExtras());
        }
        final int resultCode = activityResult.resultCode;
        // -1 is Activity.RESULT_OK, so only a non-OK result or a non-zero billing code builds the
        // message with both values.
        if (resultCode != -1 || responseCodeFromIntent != 0) {
            t_2.h("ProxyBillingActivityV2",
                  "External offer dialog finished with resultCode: " + resultCode + " and billing's responseCode: " + responseCodeFromIntent);
        }
        billingActivityV2.finish();
    }

    @Override // app.billing.BillingClientStateListener
    public void onBillingServiceDisconnected() {}

    @Override // traversal.NodeCallback
    public void tail(int depth, NodePart node) {
        StringBuilder sb = (StringBuilder) this.context;
        if (node instanceof ElementPart) {
            ElementPart element = (ElementPart) node;
            NodePart next = node.nextSibling();
            // A space is added after a flagged element only when its next sibling is text or an
            // unflagged element; a flagged sibling returns, and a missing sibling or any other
            // node kind adds nothing.
            if ((element.tag.flags & 4) != 0) {
                if (!(next instanceof TextPart)) {
                    if (!(next instanceof ElementPart)) {
                        return;
                    }
                    if ((((ElementPart) next).tag.flags & 4) != 0) {
                        return;
                    }
                }
                if (!TextPart.endsWithWhitespace(sb)) {
                    sb.append(' ');
                }
            }
        }
    }

    @Override // app.billing.BillingClientStateListener
    public void onBillingSetupFinished(BillingResult billingResult) {
        Continuation continuation = (Continuation) this.context;

        // Resumes with the result whatever its code; the caller decides what a failure means.
        continuation.resumeWith(billingResult);
    }

}
