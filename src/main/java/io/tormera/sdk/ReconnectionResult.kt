package io.tormera.sdk

/**
 * Outcome of a reconnection attempt with its status code and optional message.
 */
data class ReconnectionResult(
    val result: ConnectionState,
    val statusCode: Int,
    val message: String?
)
