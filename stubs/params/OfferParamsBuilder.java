// STAND-IN for Play Billing's BillingFlowParams.ProductDetailsParams.Builder (R8 name N1.h_2).
package params;

/**
 * Bare fields; Play Billing's builder rejects missing product details on build().
 */
public final class OfferParamsBuilder {

    /** The ProductDetails. */
    public Object offerDetails;
    public Object offerToken;
}
