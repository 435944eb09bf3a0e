package io.tormera.sdk

/**
 * What a click asks for; [value] is the text sent with analytic events.
 */
enum class ClickAction(val value: String) {
    TAP("tap"),
    INSTALL("install"),
    CLAIM("claim"),
}
