package io.tormera.sdk

/**
 * A purchase with the price of its product.
 */
data class PurchaseRecord(
    val orderId: String,
    val productId: String,
    val purchaseTime: Long,
    val purchaseState: Int,
    val quantity: Int,
    val formattedPrice: String?,
    val priceAmountMicros: Long?,
    val priceCurrencyCode: String?,
    val amount: Double?,
    val advertisingType: AdvertisingType,
)
