package io.tormera.sdk

/**
 * Starts StringBuilders for toString texts.
 */
object StringBuilderUtil {
    @JvmStatic
    fun newBuilder(start: String): StringBuilder = StringBuilder(start)
}
