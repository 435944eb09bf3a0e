package io.tormera.sdk

/**
 * One ad to show: its type, object id and markup.
 */
open class AdConfig(
    val type: AdType,
    val objectId: String,
    val advertising: AdMarkup,
)
