package io.tormera.sdk

/**
 * The tracking URLs an ad session holds for an event, in their given order.
 */
internal object UrlResolver {
    fun resolve(ad: AdSession, event: AdEvent): List<String> = ad.trackers[event].orEmpty()
}
