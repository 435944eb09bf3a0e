package io.tormera.sdk

/**
 * Sealed hierarchy of SDK exceptions whose message is fixed at construction.
 */
sealed class SdkException(override val message: String?) : Exception(message) {

    /** A failure identified by a numeric code. */
    class CodeException(code: Int) : SdkException(code.toString())

    /** An exception with a plain message. */
    internal class MessageException(message: String?) : SdkException(message)

    /** An [ErrorReason]'s description, with an optional detail appended. */
    internal class ReasonException(reason: ErrorReason, detail: String?) :
        SdkException(reason.describe() + if (detail != null) ": $detail" else "")
}
