/*
 * Resumes a queryProductDetailsList coroutine with only those returned products whose ids were
 * among the queried ones.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import kotlinx.coroutines.CancellableContinuation

internal class ProductDetailsCallback(
    private val continuation: CancellableContinuation<List<ProductDetails>>,
    private val queries: List<ProductQuery>,
) : ProductDetailsResponseListener {
    override fun onProductDetailsResponse(
        billingResult: BillingResult,
        productDetailsList: MutableList<ProductDetails>,
    ) {
        // Keep only the products that were queried
        val queryProductIds = queries.map { it.productId }
        // The response code is never checked, so a failed query with an empty list resumes with an
        // empty list rather than an error.
        val filteredList = productDetailsList.filter { it.productId in queryProductIds }
        // Resume the coroutine with the list of ProductDetails
        ContinuationUtils.resumeSafely(continuation, filteredList)
    }
}
