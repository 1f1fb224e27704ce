// STAND-IN for Play Billing's QueryProductDetailsParams.Product.
package app.billing;

public final class Product {

    public final String productId;
    public final String productType;

    /**
     * Nulls pass; library's builder throws.
     */
    public Product(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }
}
