package io.tormera.sdk

/**
 * Kind of ad.
 */
enum class AdType {
    INTERSTITIAL,
    REWARDED,
    BANNER,
}
