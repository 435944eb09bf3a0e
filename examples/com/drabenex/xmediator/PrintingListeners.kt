/*
 * Implements the load, show and reward listener interfaces in one object that prints every
 * callback tagged with the name it was built with. One instance can therefore be set as all three
 * listeners of an adapter, and its output reads in the order the adapter calls it.
 */
package com.drabenex.xmediator

import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener

/** The core's side of the listeners in the xmediator examples: prints each event with the adapter's name. */
class PrintingListeners(private val name: String) : LoadableListener, AdapterShowListener, RewardListener {
    /**
     * Each override only prints and returns Unit, so nothing flows back to the adapter; the name
     * is the only state and never changes after construction.
     */
    override fun onLoaded(info: AdapterLoadInfo) = println("  [$name] loaded $info")
    override fun onFailedToLoad(error: AdapterLoadError) = println("  [$name] failed to load: $error")
    override fun onShowed() = println("  [$name] showed")
    override fun onFailedToShow(error: AdapterShowError) = println("  [$name] failed to show: $error")
    override fun onClicked() = println("  [$name] clicked")
    override fun onNetworkImpression() = println("  [$name] network impression")
    override fun onDismissed() = println("  [$name] dismissed")
    override fun onEarnReward() = println("  [$name] earned reward")
}
