package io.tormera.sdk

/**
 * An ad config that also holds its [player].
 */
internal class PlayerBoundAd(
    type: AdType,
    objectId: String,
    advertising: AdMarkup,
    internal val player: AdPlayer,
) : AdConfig(type, objectId, advertising)
