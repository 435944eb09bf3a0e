package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Joins the app's state and the SDK's status into one state, and tells its subscribers of each
 * change of either once started.
 */
internal class StateMonitor(
    private val appStateMonitor: AppStateMonitor,
    private val breathMonitor: BreathMonitor,
) : Observable<StateMonitor.State> {
    data class State(val appState: AppStateMonitor.AppState, val status: BreathMonitor.Status)

    private val observers = CopyOnWriteArrayList<(State) -> Unit>()

    override fun subscribe(observer: (State) -> Unit): Observable.Subscription {
        observers.add(observer)
        return Observable.Subscription { observers.remove(observer) }
    }

    /** Follows both monitors and publishes the current state. */
    fun start() {
        appStateMonitor.subscribe { publish() }
        breathMonitor.subscribe { publish() }
        publish()
    }

    private fun publish() {
        val state = State(appStateMonitor.appState, breathMonitor.status)
        observers.forEach { it(state) }
    }
}
