package io.tormera.sdk

/**
 * Options of one show: whether the ad blocks the app when it comes back and whether its reward can
 * be claimed; both are off when absent.
 */
class AdOptions(val blockingEnabled: Boolean = false, val claimEnabled: Boolean = false)
