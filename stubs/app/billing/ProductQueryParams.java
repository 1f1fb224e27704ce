// STAND-IN for Play Billing's QueryProductDetailsParams: the list of Products to query.
package app.billing;

public final class ProductQueryParams {

    public Object productList;
}
