/*
 * Records what fullscreen and banner adapters report to the core's load, show and reward
 * listeners, as strings in call order. Tests attach one instance to an adapter and then compare
 * the log with an expected list.
 */
package com.drabenex.xmediator.mediation.draratix

import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter

/** Plays the core's listeners for the adapter tests: records each event in order. */
internal class AdEvents : LoadableListener, AdapterShowListener, RewardListener {
    /**
     * Errors are stored through string interpolation, so tests must match the error's toString
     * text rather than the error object.
     */
    val log = mutableListOf<String>()

    /**
     * Sets the load and show listeners on any interstitial-type adapter. The reward listener is
     * set only when the adapter is also a RewardedAdapter. The same adapter is returned so the
     * call can wrap a creation expression.
     */
    fun <T : InterstitialAdapter> attach(ad: T): T = ad.also {
        it.loadListener = this
        it.showListener = this
        (it as? RewardedAdapter)?.rewardListener = this
    }

    /**
     * Banners get only load and show listeners, because a BannerAdapter has no reward listener to
     * set.
     */
    fun attach(ad: BannerAdapter): BannerAdapter = ad.also {
        it.loadListener = this
        it.showListener = this
    }

    override fun onLoaded(info: AdapterLoadInfo) { log += "loaded" }
    override fun onFailedToLoad(error: AdapterLoadError) { log += "loadFailed $error" }
    override fun onShowed() { log += "showed" }
    override fun onFailedToShow(error: AdapterShowError) { log += "showFailed $error" }
    override fun onClicked() { log += "clicked" }
    override fun onNetworkImpression() { log += "impression" }
    override fun onDismissed() { log += "dismissed" }
    override fun onEarnReward() { log += "reward" }
}
