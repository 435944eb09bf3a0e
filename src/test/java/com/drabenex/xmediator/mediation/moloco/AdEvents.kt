/*
 * Collects adapter callbacks in order for the adapter tests and drains the main looper between
 * steps.
 */
package com.drabenex.xmediator.mediation.moloco

import android.os.Looper
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import org.robolectric.Shadows.shadowOf

/** Records what an adapter reports, in order. */
class AdEvents : LoadableListener, AdapterShowListener, RewardListener {
    /**
     * Errors are kept as objects, so tests compare them by equality with constructed errors.
     */
    val log = mutableListOf<Any>()
    override fun onLoaded(info: AdapterLoadInfo) { log += "loaded" }
    override fun onFailedToLoad(error: AdapterLoadError) { log += error }
    override fun onShowed() { log += "showed" }
    override fun onFailedToShow(error: AdapterShowError) { log += error }
    override fun onClicked() { log += "clicked" }
    override fun onNetworkImpression() { log += "impression" }
    override fun onDismissed() { log += "dismissed" }
    override fun onEarnReward() { log += "reward" }
}

/**
 * Runs every task queued on the main looper, so callbacks posted there reach the listeners before
 * the next assertion.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()
