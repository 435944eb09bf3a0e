package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor

/**
 * One change of the app's state, whether the foreground status changed with it, and the source
 * of the activity that caused it.
 */
data class AppStateEvent(
    val appState: AppStateMonitor.AppState,
    val transition: Transition,
    val source: AdSourceType,
) {
    data class Transition(val changed: Boolean)

    val visibility: AppStateMonitor.State.Visibility
        get() = appState.visibility
}
