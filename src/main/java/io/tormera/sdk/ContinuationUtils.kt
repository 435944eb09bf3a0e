package io.tormera.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

object ContinuationUtils {
    /**
     * Resumes [continuation] with [value] unless it has already been resumed or cancelled.
     */
    fun <T> resumeSafely(continuation: CancellableContinuation<T>, value: T) {
        try {
            if (continuation.isActive) {
                continuation.resume(value)
            }
        } catch (_: IllegalStateException) {
            // Resumed by another thread in between — ignore
        }
    }
}
