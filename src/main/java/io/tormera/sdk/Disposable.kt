package io.tormera.sdk

/**
 * Something that holds resources until it is destroyed.
 */
interface Disposable {
    fun destroy()
}
