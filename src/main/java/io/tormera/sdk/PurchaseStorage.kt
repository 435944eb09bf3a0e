package io.tormera.sdk

/**
 * The purchase state of this run: past purchase records (null until loaded), the ids of the
 * products purchased since, and the ids of products the ads advertised.
 */
class PurchaseStorage {
    data class State(
        val allPurchaseRecords: List<PurchaseRecord>? = null,
        val purchasedProductIds: List<String> = emptyList(),
        val advRelatedProductIds: Set<String> = emptySet(),
    )

    @Volatile
    private var state = State()

    fun currentState(): State = state

    @Synchronized
    fun addPurchasedProduct(productId: String) {
        state = state.copy(purchasedProductIds = state.purchasedProductIds + productId)
    }

    @Synchronized
    fun savePurchaseRecords(records: List<PurchaseRecord>) {
        state = state.copy(allPurchaseRecords = records)
    }
}
