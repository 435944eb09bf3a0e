package io.tormera.sdk

/**
 * State of the connection to the billing service after an attempt.
 */
enum class ConnectionState {
    ON_CONNECTED,
    ON_CONNECTION_FAILED,
}
