package io.tormera.sdk

/**
 * A product to look up in Play Billing: its id and its type.
 */
open class ProductQuery(open val productId: String, open val type: AdvertisingType) {
    override fun toString() = "ProductQuery(productId=$productId, type=$type)"
}
