package io.tormera.sdk

/**
 * Loads the details of the queried products of one type.
 */
interface ProductDetailsSource {
    suspend fun queryProductDetailsList(type: AdvertisingType, productQueries: List<ProductQuery>): List<ProductQuery>
}
