package io.tormera.sdk

/**
 * Ad events that have tracking URLs, one per tracker group of a stored ad.
 */
enum class AdEvent {
    IMPRESSION,
    REWARD_CLICK,
    REWARD_IMPRESSION,
    SKIP,
    AD_REWARD,
    VIDEO_START,
    VIDEO_FIRST_QUARTILE,
    VIDEO_MIDPOINT,
    VIDEO_THIRD_QUARTILE,
    VIDEO_END,
}
