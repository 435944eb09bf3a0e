package io.tormera.sdk

/**
 * A named placement of an ad show.
 */
data class AdPlacement(val name: String)
