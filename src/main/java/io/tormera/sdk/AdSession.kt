package io.tormera.sdk

/**
 * A loaded ad: its id, the app it advertises (null when the server sent none) and its tracking
 * URLs by event.
 */
class AdSession(
    val id: String,
    val appInfo: AppInfo?,
    val trackers: Map<AdEvent, List<String>> = emptyMap(),
) {
    data class AppInfo(val appName: String, val appPackage: String, val appVersion: String)

    /** The server's answer to an ad request: the sessions it holds. */
    class RemoteResponse(val sessions: List<AdSession>)
}
