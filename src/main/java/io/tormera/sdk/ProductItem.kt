package io.tormera.sdk

/**
 * A product offered to the user, with the details it shows; details is a field for Java callers.
 */
data class ProductItem(val productId: String, @JvmField val details: Details) {
    /** The label shown on the product, or null when it has none. */
    data class Details(val label: String?)
}
