package io.tormera.sdk

/**
 * The purchase state StateProcessor reads and updates: past purchase records (null until loaded),
 * the ids of the products purchased, and the ids of products the ads advertised.
 */
interface PurchaseStorage {
    data class State(
        val allPurchaseRecords: List<PurchaseRecord>? = null,
        val purchasedProductIds: List<String> = emptyList(),
        val advRelatedProductIds: Set<String> = emptySet(),
    )

    fun currentState(): State

    fun addPurchasedProduct(productId: String)

    fun savePurchaseRecords(records: List<PurchaseRecord>)
}
