package io.tormera.sdk

/**
 * A loaded product with its prices; it is also the query that looks it up again for a purchase.
 * Subscriptions carry the offer token of their first offer.
 */
data class PurchaseDetails(
    override val productId: String,
    val name: String,
    val description: String,
    val amountMicros: Long?,
    val currencyCode: String?,
    val formattedPrice: String?,
    override val type: AdvertisingType,
    val offerToken: String? = null,
) : ProductQuery(productId, type)
