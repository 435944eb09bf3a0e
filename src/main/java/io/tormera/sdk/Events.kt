package io.tormera.sdk

/**
 * The tracking URLs of one ad event for one ad object.
 */
data class Events(
    val objectId: String,
    val event: AdEvent,
    val urls: List<String>,
)
