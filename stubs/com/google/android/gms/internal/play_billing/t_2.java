// STAND-IN for Play Billing's internal BillingHelper (logging and Bundle helpers), named as R8 left it.
package com.google.android.gms.internal.play_billing;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.billing.BillingResult;

import results.ResultBuilder;

public final class t_2 {

    /** Read only as a class-init barrier. */
    public static int a = 3;

    private t_2() {}

    /** logVerbose */
    public static void g(String tag, String message) {
        Log.v(tag, message);
    }

    /** logWarn */
    public static void h(String tag, String message) {
        Log.w(tag, message);
    }

    /** The response code of a billing Bundle; a missing one means OK. */
    public static int a(Bundle bundle, String tag) {
        if (bundle == null) {
            return 6;
        }
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        return code instanceof Integer ? (Integer) code : 6;
    }

    /** The debug message of a billing Bundle, "" when missing. */
    public static String f(Bundle bundle, String tag) {
        if (bundle == null) {
            return "";
        }
        Object message = bundle.get("DEBUG_MESSAGE");
        return message == null ? "" : message.toString();
    }

    /** Adds the library version and session extras to a request Bundle. */
    public static void b(Bundle bundle, String libraryVersion, String sessionId, long timestamp) {
        bundle.putString("playBillingLibraryVersion", libraryVersion);
        bundle.putString("SKU_DETAILS_RESPONSE_FORMAT", "PRODUCT_DETAILS");
        bundle.putLong("requestTimestamp", timestamp);
        bundle.putString("billingSessionId", sessionId);
    }

    /** The BillingResult an activity result Intent carries. */
    public static BillingResult e(Intent intent, String tag) {
        ResultBuilder builder = BillingResult.newBuilder();
        if (intent == null) {
            h(tag, "Got null intent!");
            builder.responseCode = 6;
            builder.debugMessage = "An internal error occurred.";
        } else {
            builder.responseCode = a(intent.getExtras(), tag);
            builder.debugMessage = f(intent.getExtras(), tag);
        }
        return builder.build();
    }
}
