package com.android.billingclient.api

/**
 * Test code only: fills the stand-in Play account (products to buy, past purchases), makes its
 * connection fail, and makes up purchases and results as Play would deliver them.
 */
object PaidPlay {
    fun reset() {
        BillingClient.catalog.clear()
        BillingClient.history.clear()
        BillingClient.setupResponseCode = BillingClient.BillingResponseCode.OK
    }

    fun failSetup(code: Int) {
        BillingClient.setupResponseCode = code
    }

    /** Lists a one-time product, unpriced when [micros] is null. */
    fun listInApp(id: String, micros: Long?) = list(ProductDetails(id, BillingClient.ProductType.INAPP, "$id name", "$id text",
        micros?.let { ProductDetails.OneTimePurchaseOfferDetails("$" + it / 1_000_000.0, it, "USD") }, null))

    fun listSubs(id: String, micros: Long, offerToken: String) = list(ProductDetails(id, BillingClient.ProductType.SUBS, "$id name", "$id text", null,
        listOf(ProductDetails.SubscriptionOfferDetails(offerToken, ProductDetails.PricingPhases(listOf(ProductDetails.PricingPhase("$" + micros / 1_000_000.0, micros, "USD")))))))

    fun own(id: String, token: String) {
        BillingClient.history.add(PurchaseHistoryRecord(BillingClient.ProductType.INAPP, listOf(id), 1_700_000_000_000, token, 1))
    }

    fun purchase(id: String, state: Int = Purchase.PurchaseState.PURCHASED, quantity: Int = 1) =
        Purchase("order-$id", listOf(id), 1_700_000_000_000, "token-$id", quantity, state)

    fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("code $code").build()

    private fun list(details: ProductDetails) = details.also { BillingClient.catalog.add(it) }
}
