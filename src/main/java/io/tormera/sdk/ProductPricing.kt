package io.tormera.sdk

/**
 * Price of a product as Play Billing gives it: formatted, in micros and as an amount.
 */
data class ProductPricing(
    val type: AdvertisingType,
    val offerToken: String?,
    val formattedPrice: String?,
    val currencyCode: String?,
    val amountMicros: Long?,
    val amount: Double?,
)
