package io.tormera.sdk

/**
 * A source of values that tells each subscriber of every new one.
 */
interface Observable<T> {
    fun subscribe(observer: (T) -> Unit): Subscription

    fun interface Subscription {
        fun cancel()
    }
}
