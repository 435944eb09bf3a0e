/*
 * Fans tracking out to several trackers. trackEvents launches one coroutine that calls each
 * tracker in list order and gathers the non-null jobs they return. It then waits for all of them
 * and returns that outer job. As a group it adds no object extras and ignores no URLs.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch

internal class TrackerGroup(
    private val trackers: List<Tracker>,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher
) : Tracker {

    override fun objectExtras(objectId: String): Map<String, String> {
        return emptyMap()
    }

    override fun shouldIgnoreUrl(url: String): Boolean {
        return false
    }

    override suspend fun trackEvents(events: Events?): Job {
        logger.d()
        // A new scope is created on each call, so the returned job has no parent and is not
        // cancelled with the caller.
        return CoroutineScope(context = dispatcher).launch {
            logger.d()
            val jobs = buildList {
                trackers.forEach { tracker ->
                    tracker.trackEvents(events = events)?.let { add(it) }
                }
            }
            jobs.joinAll()
            logger.d()
        }
    }
}
