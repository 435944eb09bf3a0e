package io.tormera.sdk

import kotlinx.coroutines.Job

/**
 * Sends tracking events. [trackEvents] returns the job that sends them, or null when there is
 * nothing to send.
 */
interface Tracker {
    fun objectExtras(objectId: String): Map<String, String>

    fun shouldIgnoreUrl(url: String): Boolean

    suspend fun trackEvents(events: Events?): Job?
}
