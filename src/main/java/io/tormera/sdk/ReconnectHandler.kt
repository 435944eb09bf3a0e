package io.tormera.sdk

/**
 * Reconnects to the billing service; every attempt's result goes to [listener] and the first
 * attempt's result is returned.
 */
interface ReconnectHandler {
    suspend fun reconnect(listener: (ReconnectionResult) -> Unit = {}): ReconnectionResult
}
