/*
 * Carries a billing response code and a debug message, and newBuilder hands out a ResultBuilder
 * preset to code 0 and an empty message. toString looks the code up in j_2.k and prints the
 * RESPONSE_CODE_UNSPECIFIED entry for any code missing from it, followed by the debug message.
 */
package app.billing;

import com.google.android.gms.internal.play_billing.j_2;
import com.google.android.gms.internal.play_billing.t_2;
import com.google.android.gms.internal.play_billing.z;

import results.ResultBuilder;

/**
 * Result object returned by Google Play Billing Library.
 */
public final class BillingResult {

    public int responseCode;
    public String debugMessage;
    public int b;

    /**
     * Constructs a builder for {@link BillingResult}.
     */
    public static ResultBuilder newBuilder() {
        ResultBuilder builder = new ResultBuilder();
        builder.responseCode = 0;
        builder.debugMessage = "";
        return builder;
    }

    @Override
    public String toString() {
        int code = this.responseCode;
        // value is read but not used
        int ignored = t_2.a;
        z codeNames = j_2.k;
        Integer key = code;
        return "Response Code: " + (!codeNames.containsKey(key)
                ? j_2.RESPONSE_CODE_UNSPECIFIED
                : (j_2) codeNames.get(key)).toString()
                + ", Debug Message: " + debugMessage;
    }
}
