package io.tormera.sdk

/**
 * A named placement or analytics event with its string payload.
 */
data class AdPlacement(
    val name: String,
    val payload: Map<String, String?> = emptyMap(),
) {
    object Events {
        /** The "reason" key is always present, holding null. */
        fun showComplete(): AdPlacement = AdPlacement("show_complete", mapOf("reason" to null))
    }
}
