/*
 * An exception tagged with an ErrorType whose describe() returns its name formatted once by
 * NameFormatter.
 */
package io.tormera.sdk

internal class TypedException(type: ErrorType, message: String?) : Exception(message) {
    val errorType: ErrorType = type

    internal enum class ErrorType : ErrorReason {
        ASSETS_FAILED_TO_LOAD,
        INTERNAL_ERROR,
        ;

        internal val message: String = NameFormatter.format(name)

        override fun describe(): String = message
    }
}
