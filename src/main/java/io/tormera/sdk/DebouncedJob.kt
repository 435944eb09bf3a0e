/*
 * Runs a suspend callback once on the main dispatcher after a set amount of running time. cancel
 * pauses the countdown and start resumes it; once the callback has fired, later starts do nothing.
 */
package io.tormera.sdk

import java.util.Date
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DebouncedJob(
    interval: Long,
    val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    val completion: suspend () -> Unit
) {
    /**
     * Adds one millisecond to the interval; elapsedMillis reaching this value marks the callback
     * as done.
     */
    private val intervalMillis: Long = interval + 1
    internal var elapsedMillis: Long = 0
    private var startMillis: Long = 0
    private var job: Job? = null

    fun cancel() {
        job?.let {
            it.cancel()
            job = null
            // Keeps the time already run, so a later start waits only for the rest. With interval
            // 1000, 400 ms run leaves a 601 ms wait.
            elapsedMillis += Date().time - startMillis
        }
    }

    fun start() {
        job?.let {
            return
        }

        if (elapsedMillis >= intervalMillis) {
            return
        }

        startMillis = Date().time
        job = CoroutineScope(ioDispatcher).launch {
            delay(intervalMillis - elapsedMillis)
            withContext(mainDispatcher) {
                job = null
                elapsedMillis = intervalMillis
                completion()
            }
        }
    }
}
