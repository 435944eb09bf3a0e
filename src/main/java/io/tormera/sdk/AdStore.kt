package io.tormera.sdk

/**
 * The stored ads as AdManager reads and removes them.
 */
interface AdStore {
    suspend fun loadAds(): List<AdItem>

    suspend fun removeAdsById(ids: List<String>)
}
