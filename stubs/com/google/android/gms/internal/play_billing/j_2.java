// STAND-IN for Play Billing's internal response-code enum (with its code-to-name map k), named as R8 left it.
package com.google.android.gms.internal.play_billing;

public enum j_2 {
    RESPONSE_CODE_UNSPECIFIED(-999),
    SERVICE_TIMEOUT(-3),
    FEATURE_NOT_SUPPORTED(-2),
    SERVICE_DISCONNECTED(-1),
    OK(0),
    USER_CANCELED(1),
    SERVICE_UNAVAILABLE(2),
    BILLING_UNAVAILABLE(3),
    ITEM_UNAVAILABLE(4),
    DEVELOPER_ERROR(5),
    ERROR(6),
    ITEM_ALREADY_OWNED(7),
    ITEM_NOT_OWNED(8),
    EXPIRED_OFFER_TOKEN(11),
    NETWORK_ERROR(12);

    /** Response code to constant. */
    public static final z k = new z();

    static {
        for (j_2 value : values()) {
            k.put(value.code, value);
        }
    }

    private final int code;

    j_2(int code) {
        this.code = code;
    }
}
