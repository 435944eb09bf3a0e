/*
 * Counts the started and resumed activities through the callbacks that start() registers. After
 * each start, resume, pause and stop, it derives a new AppState from those counts and sends every
 * subscriber an AppStateEvent. The event holds the new state, whether the foreground status
 * changed, and whether the activity is in the SDK's package. Create, save-state and destroy events
 * publish nothing.
 */
package io.tormera.sdk.internal.monitor

import android.app.Activity
import android.app.Application
import android.os.Bundle
import io.tormera.sdk.AdSourceType
import io.tormera.sdk.AppStateEvent
import io.tormera.sdk.BillingCallbacks
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Follows the app's activities and tells each subscriber of every change: the app is in the
 * foreground while one of its activities is started, and visible while one is resumed.
 */
class AppStateMonitor : Application.ActivityLifecycleCallbacks {

    data class AppState(val status: Status, val reason: Reason, val visibility: State.Visibility) {
        enum class Status { FOREGROUND, BACKGROUND }

        /** LAUNCH for the first time the app comes to the foreground, OTHER afterwards. */
        enum class Reason { LAUNCH, OTHER }
    }

    object State {
        enum class Visibility(val isForeground: Boolean) {
            FOREGROUND(true),
            BACKGROUND(false),
        }
    }

    private val listeners = CopyOnWriteArrayList<(AppStateEvent) -> Unit>()
    /**
     * Decrements are guarded, so a count never drops below zero. For example, a stop that arrives
     * without its start leaves the count at 0.
     */
    private var startedCount = 0
    private var resumedCount = 0
    /**
     * Set by the first foreground state that is published, which makes that state the only one
     * with reason LAUNCH.
     */
    private var launched = false

    /**
     * Written only by publish. Volatile lets readers on other threads see the newest state.
     */
    @Volatile
    var appState = AppState(AppState.Status.BACKGROUND, AppState.Reason.LAUNCH, State.Visibility.BACKGROUND)
        private set

    fun start(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    /**
     * Calling the returned callback removes the listener. The copy-on-write list lets a listener
     * unsubscribe during a publish.
     */
    fun subscribe(listener: (AppStateEvent) -> Unit): BillingCallbacks.ResultCallback {
        listeners.add(listener)
        return BillingCallbacks.ResultCallback { listeners.remove(listener) }
    }

    override fun onActivityStarted(activity: Activity) {
        startedCount++
        publish(activity)
    }

    override fun onActivityResumed(activity: Activity) {
        resumedCount++
        publish(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (resumedCount > 0) resumedCount--
        publish(activity)
    }

    override fun onActivityStopped(activity: Activity) {
        if (startedCount > 0) startedCount--
        publish(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    private fun publish(activity: Activity) {
        val status = if (startedCount > 0) AppState.Status.FOREGROUND else AppState.Status.BACKGROUND
        // For example, the first onActivityStarted makes startedCount 1 while launched is still
        // false, which gives LAUNCH. The resume that follows gives OTHER.
        val reason = if (status == AppState.Status.FOREGROUND && !launched) AppState.Reason.LAUNCH else AppState.Reason.OTHER
        if (status == AppState.Status.FOREGROUND) launched = true
        val visibility = if (resumedCount > 0) State.Visibility.FOREGROUND else State.Visibility.BACKGROUND
        val previous = appState
        appState = AppState(status, reason, visibility)
        // The SDK's own screens are the SDK's source; any other activity is the app's.
        val source = if (activity.javaClass.name.startsWith("io.tormera.sdk.")) AdSourceType.SDK else AdSourceType.APP
        // Transition is true only when FOREGROUND and BACKGROUND flip. For example, it is true on
        // the first start and false on the next resume, because the status stays FOREGROUND.
        val event = AppStateEvent(appState, AppStateEvent.Transition(previous.status != status), source)
        listeners.forEach { it(event) }
    }
}
