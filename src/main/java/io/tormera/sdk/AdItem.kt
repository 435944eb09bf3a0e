package io.tormera.sdk

/**
 * An ad loaded by AdManager.loadAds, by id.
 */
data class AdItem(val id: String)
