package io.tormera.sdk

/**
 * Outcome of a purchase request.
 */
sealed class PurchaseResult {
    object Success : PurchaseResult()
    object Pending : PurchaseResult()
    object Cancelled : PurchaseResult()
    data class Failed(val message: String) : PurchaseResult()
}
