package io.tormera.sdk

/**
 * A cause of an SDK failure that describes itself in readable text.
 */
internal interface ErrorReason {
    fun describe(): String
}
