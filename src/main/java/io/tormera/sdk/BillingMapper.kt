/*
 * Converts Play Billing products and purchases into the SDK's pricing and record types.
 * toProductPricing fills a ProductPricing from a product's offer data, and the two
 * toPurchaseRecord overloads copy purchase fields. They differ in where the price comes from: one
 * builds it from ProductDetails through toProductPricing, and the other takes it from an existing
 * PurchaseDetails.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

/**
 * Example: 4_990_000 micros gives 4.99.
 */
internal fun microsToAmount(micros: Long): Double {
    return micros.toDouble() / 1_000_000.0
}

internal fun ProductDetails.toProductPricing(): ProductPricing {
    // Any product type other than SUBS is mapped as CONSUMABLE with no offer token.
    if (productType == BillingClient.ProductType.SUBS) {
        // Only the first offer and its first pricing phase are read; when either is absent, every
        // price field stays null.
        val offer = subscriptionOfferDetails?.firstOrNull()
        val phase = offer?.pricingPhases?.pricingPhaseList?.firstOrNull()
        return ProductPricing(
            type = AdvertisingType.AUTO_RENEWABLE,
            offerToken = offer?.offerToken,
            formattedPrice = phase?.formattedPrice,
            currencyCode = phase?.priceCurrencyCode,
            amountMicros = phase?.priceAmountMicros,
            amount = phase?.priceAmountMicros?.let { microsToAmount(it) }
        )
    }

    return ProductPricing(
        type = AdvertisingType.CONSUMABLE,
        offerToken = null,
        formattedPrice = oneTimePurchaseOfferDetails?.formattedPrice,
        currencyCode = oneTimePurchaseOfferDetails?.priceCurrencyCode,
        amountMicros = oneTimePurchaseOfferDetails?.priceAmountMicros,
        amount = oneTimePurchaseOfferDetails?.priceAmountMicros?.let { microsToAmount(it) }
    )
}

internal fun Purchase.toPurchaseRecord(productDetails: ProductDetails): PurchaseRecord {
    val pricing = productDetails.toProductPricing()
    return PurchaseRecord(
        orderId = purchaseToken,
        productId = productDetails.productId,
        purchaseTime = purchaseTime,
        purchaseState = purchaseState,
        quantity = quantity,
        formattedPrice = pricing.formattedPrice,
        priceAmountMicros = pricing.amountMicros,
        priceCurrencyCode = pricing.currencyCode,
        amount = pricing.amount,
        advertisingType = pricing.type
    )
}

/**
 * productId falls back to "unknown" when the purchase lists no products, and amount is recomputed
 * from the detail's micros.
 */
internal fun Purchase.toPurchaseRecord(purchaseDetails: PurchaseDetails): PurchaseRecord {
    return PurchaseRecord(
        orderId = purchaseToken,
        productId = products.firstOrNull() ?: "unknown",
        purchaseTime = purchaseTime,
        purchaseState = purchaseState,
        quantity = quantity,
        formattedPrice = purchaseDetails.formattedPrice,
        priceAmountMicros = purchaseDetails.amountMicros,
        priceCurrencyCode = purchaseDetails.currencyCode,
        amount = purchaseDetails.amountMicros?.let { microsToAmount(it) },
        advertisingType = purchaseDetails.type
    )
}
