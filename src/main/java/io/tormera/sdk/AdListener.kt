package io.tormera.sdk

/**
 * Listener of an AdManager's ads: told of each analytic event the SDK tracks and of each show
 * that fails.
 */
interface AdListener {
    fun onEvent(event: AnalyticEventMeta) {}

    fun onShowError(placement: AdPlacement, error: ShowError) {}
}
