// STAND-IN for Play Billing's ProductDetails (R8 name t0.f_2): c is the product id, a() the one-time offer.
package app.billing;

public final class OfferDetails {

    /** productId */
    public final String c;
    private final OneTimeOffer oneTimeOffer;

    public OfferDetails(String productId, String offerToken) {
        this.c = productId;
        this.oneTimeOffer = new OneTimeOffer(offerToken);
    }

    /** getOneTimePurchaseOfferDetails */
    public OneTimeOffer a() {
        return oneTimeOffer;
    }

    /** ProductDetails.OneTimePurchaseOfferDetails: a is the offer token. */
    public static final class OneTimeOffer {

        public final String a;

        public OneTimeOffer(String offerToken) {
            this.a = offerToken;
        }
    }
}
