package io.tormera.sdk

/**
 * The ad's markup: the content the player loads.
 */
data class AdMarkup(val content: String)
