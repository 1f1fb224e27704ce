// STAND-IN for Play Billing's IInAppBillingService interface (the bound Play Store service), named as R8 left it.
package com.google.android.gms.internal.play_billing;

public interface c_2 {
}
