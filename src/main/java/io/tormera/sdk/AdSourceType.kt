package io.tormera.sdk

/**
 * Whose screen an app state event comes from: the SDK's own or the app's.
 */
enum class AdSourceType {
    SDK,
    APP,
}
