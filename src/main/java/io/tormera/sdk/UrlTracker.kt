/*
 * Sends an event's tracking URLs as HTTP GETs on a new coroutine scope built from the dispatcher.
 * It returns the launched Job so the caller can await it or cancel it, and it logs each response
 * code or failure.
 */
package io.tormera.sdk

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Calls each tracking URL of an event with an HTTP GET, one after another; blank URLs are ignored
 * and a failed call is logged.
 */
class UrlTracker(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val logger: Logger = Logger(UrlTracker::class),
) : Tracker {
    override fun objectExtras(objectId: String): Map<String, String> = emptyMap()

    override fun shouldIgnoreUrl(url: String): Boolean = url.isBlank()

    override suspend fun trackEvents(events: Events?): Job? {
        // For example, urls ["", "a"] send only "a". Null events, or events with only blank URLs,
        // give null and launch nothing.
        val urls = events?.urls.orEmpty().filterNot(::shouldIgnoreUrl)
        if (urls.isEmpty()) return null
        // A new scope is made on each call, so the jobs have no shared parent.
        return CoroutineScope(dispatcher).launch {
            urls.forEach { url ->
                try {
                    val connection = URL(url).openConnection() as HttpURLConnection
                    connection.connectTimeout = TIMEOUT_MS
                    connection.readTimeout = TIMEOUT_MS
                    // Reading responseCode sends the request. The body is never read.
                    logger.d("${events?.event} $url -> ${connection.responseCode}")
                    connection.disconnect()
                } catch (e: Exception) {
                    logger.w("${events?.event} $url failed: ${e.message}")
                }
            }
        }
    }

    private companion object {
        /**
         * Applies to both connect and read, so a single URL may take about 20 s.
         */
        const val TIMEOUT_MS = 10_000
    }
}
