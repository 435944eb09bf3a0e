package io.tormera.sdk

/**
 * Receives one value.
 */
fun interface ValueCallback<T> {
    fun onReceiveValue(value: T)
}
