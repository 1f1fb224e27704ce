/*
 * Fetches details for a single in-app product. It connects the shared billing client and suspends
 * until setup reports a result. Only on response code 0 does it validate the product list and send
 * a query built from that list to the billing client. Any other response code returns without
 * querying.
 */
package app.main

import app.billing.BillingCallbackHandler
import app.billing.BillingResult
import app.billing.Product
import app.billing.ProductQueryParams
import com.alvadex.sstp.MainVpnService

class ProductListLoader {
    suspend fun load() {
        val products = listOf(Product("pro", "inapp"))
        val billingClient = MainVpnService.billingClient
        MainVpnService.connectBilling(billingClient)
        val billingResult: BillingResult = MainVpnService.awaitBillingSetup(billingClient)

        // 0 is the billing "OK" response code
        if (billingResult.responseCode == 0) {
            // The handler's context holds the validated product list, which becomes the query's
            // product list.
            val handler = BillingCallbackHandler()

            if (products.isNullOrEmpty()) {
                throw IllegalArgumentException("Product list cannot be empty.")
            } else {
                // Collects distinct product types; duplicates collapse in the set, so a single
                // type gives size 1.
                val productTypes = HashSet<String>()
                for (product in products) {
                    productTypes.add("inapp")
                }

                if (productTypes.size > 1) {
                    throw IllegalArgumentException("All products should be of the same product type.")
                } else {
                    handler.context =
                        products.toList()
                    if (handler.context == null) {
                        throw IllegalArgumentException("Product list must be set to a non empty list.")
                    } else {
                        val params = ProductQueryParams()
                        params.productList = handler.context
                        billingClient.queryProducts(params, MainVpnService())
                    }
                }
            }
        }
    }
}
