package app.billing;

import params.OfferParamsBuilder;

/**
 * Class containing details about an external offer.
 */
public final class ExternalOfferParams {

    public final OfferDetails offerDetails;
    public final String offerToken;

    /**
     * Construct an object from the builder.
     */
    public ExternalOfferParams(OfferParamsBuilder builder) {
        // Both fields are copied from the builder as they stand, with no null checks, so a missing
        // value stays null here.
        this.offerDetails = (OfferDetails) builder.offerDetails;
        this.offerToken = (String) builder.offerToken;
    }
}
