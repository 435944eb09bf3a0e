package io.tormera.sdk

/**
 * Kind of ad.
 */
enum class AdType {
    INTERSTITIAL,
    REWARDED,
    BANNER,
}

/** Other name of [AdType]. */
typealias AdType2 = AdType
