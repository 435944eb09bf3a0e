package com.drabenex.xmediator.core.utils

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * Runs block in context and suspends until block's callback resumes the SafeContinuation.
 */
suspend fun <T> wrapCallback(context: CoroutineContext, block: (SafeContinuation<T>) -> Unit): T =
    withContext(context) {
        suspendCancellableCoroutine { continuation -> block(SafeContinuation(continuation)) }
    }
