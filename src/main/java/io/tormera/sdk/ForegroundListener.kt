package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reacts to app state events: when the app comes back to the foreground,
 * runs the foreground handling in a new coroutine and reports its result.
 */
internal class ForegroundListener(
    val scopeOwner: PlayBillingManager,
    val onForeground: (ReconnectionResult) -> Unit,
) : (AppStateEvent) -> Unit {

    override fun invoke(event: AppStateEvent) {
        // Reacts only to a real change into the foreground, so repeated foreground events do not
        // start the handling again.
        if (event.appState.status == AppStateMonitor.AppState.Status.FOREGROUND && event.transition.changed) {
            // Each event gets a new scope on scopeOwner's ioDispatcher, and this class never
            // cancels the job.
            CoroutineScope(scopeOwner.ioDispatcher).launch {
                onForeground(scopeOwner.handleForeground())
            }
        }
    }
}
