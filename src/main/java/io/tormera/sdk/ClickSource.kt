package io.tormera.sdk

/**
 * Where a click or close came from: the overlay over the video, the end screen, or the SDK itself.
 */
enum class ClickSource {
    OVERLAY,
    ENDSCREEN,
    AUTO,
}

/**
 * The answer to a skip request: skip at once, or hold the video while the user is asked.
 */
enum class SkipRequestDecision {
    SKIP,
    CANCEL,
}
