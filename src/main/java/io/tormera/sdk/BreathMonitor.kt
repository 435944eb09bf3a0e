package io.tormera.sdk

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Holds the SDK's current status (active flag and server settings) and tells its observers of
 * each update.
 */
class BreathMonitor(status: Status = Status()) {
    data class Settings(val onlineAdsDisabled: Boolean = false)

    data class Status(val isActive: Boolean = true, val settings: Settings = Settings())

    private val observers = CopyOnWriteArrayList<(Status) -> Unit>()

    @Volatile
    var status: Status = status
        private set

    fun update(status: Status) {
        this.status = status
        observers.forEach { it(status) }
    }

    fun subscribe(observer: (Status) -> Unit): BillingCallbacks.ResultCallback {
        observers.add(observer)
        return BillingCallbacks.ResultCallback { observers.remove(observer) }
    }
}
