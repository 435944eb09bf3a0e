package io.tormera.sdk

/**
 * Callback of one showAd call: told when the show fails.
 */
fun interface AdCallback {
    fun onShowError(error: ShowError)
}
