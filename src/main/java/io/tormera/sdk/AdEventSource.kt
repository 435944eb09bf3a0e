package io.tormera.sdk

/**
 * Accepts analytic events.
 */
interface AdEventSource {
    fun trackEvent(event: AnalyticEventMeta)
}
