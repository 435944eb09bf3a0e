package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Tracking of fullscreen ads: analytic events and the ads' tracking URLs.
 */
class AdTracker(private val analytics: AdAnalytics, private val eventTracker: AdEventTracker) {
    fun analytics(): AdAnalytics = analytics

    fun eventTracker(): AdEventTracker = eventTracker
}

/**
 * Hands an ad's analytic events to the SDK's event source, with the ad's id in
 * "event_object_ids".
 */
class AdAnalytics(private val source: AdEventSource, private val logger: Logger = Logger(AdAnalytics::class)) {
    fun log(event: AnalyticEventMeta, ad: AdSession) {
        logger.d("${event.name} - adId = ${ad.id}")
        source.trackEvent(event.copy(stringListPayload = event.stringListPayload + ("event_object_ids" to listOf(ad.id))))
    }
}

/**
 * Sends the tracking URLs an ad holds for an event through [tracker], in [scope]. The returned job
 * ends once they are sent; an event without URLs sends nothing and gives null.
 */
class AdEventTracker(private val tracker: Tracker, private val scope: CoroutineScope) {
    fun track(event: AdEvent, ad: AdSession): Job? {
        val urls = ad.trackers[event].orEmpty()
        if (urls.isEmpty()) return null
        return scope.launch { tracker.trackEvents(Events(ad.id, event, urls))?.join() }
    }
}
