/*
 * Adapts a DraraTix placement to the rewarded adapter base for fullscreen ads. onLoad fetches the
 * placement by id and reports its availability to loadListener. isReady asks the same placement,
 * and onShowed passes the listener that forwards start, reward, close, display error and
 * impression events. A companion set shared by every instance stops two adapters from loading the
 * same placement id at once, unless avoidInUse is set. An id is claimed in onLoad and released in
 * onDestroy only by the instance that claimed it.
 */
package com.drabenex.xmediator.mediation.draratix

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.draratix.utils.logDebug
import com.drabenex.xmediator.mediation.draratix.utils.logInfo
import com.drabenex.xmediator.mediation.draratix.utils.logWarn
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixErrors
import com.draratix.android.sdk.placement.DraraTixRewardedShowListener
import com.draratix.android.sdk.placement.Placement

internal class DraraTixFullscreenAdapter(
    private val loadParams: DraraTixLoadParams,
    private val avoidInUse: Boolean,
) : RewardedAdapter() {

    companion object {
        /**
         * Shared by every instance in the process. It holds the placement ids claimed by adapters
         * created with avoidInUse false.
         */
        private val placementIdInUse = hashSetOf<String>()
    }

    private var placement: Placement? = null
    /**
     * Becomes true only when this instance claimed its id, so onDestroy never releases a claim
     * held by another adapter.
     */
    private var wasAdded = false

    private val placementListener = object : DraraTixRewardedShowListener {
        override fun onAdStarted(placement: Placement) {
            logDebug("Fullscreen") { "callback onAdStarted placement -> ${placement.name}" }
            showListener?.onShowed()
        }

        // The reward name and value are dropped, because onEarnReward takes no arguments.
        override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) {
            logInfo("Fullscreen") { "callback onAdRewarded -> ${placement.name}" }
            rewardListener?.onEarnReward()
        }

        // The finished flag is ignored, so the ad is reported as dismissed whether or not it
        // played to the end.
        override fun onAdClosed(placement: Placement, finished: Boolean) {
            logDebug("Fullscreen") { "callback onAdClosed placement -> ${placement.name}" }
            showListener?.onDismissed()
        }

        override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) {
            logWarn("Fullscreen") { "callback onAdClosed placement -> ${placement.name} | draraTixError -> ${draraTixError.name}" }
            showListener?.onFailedToShow(AdapterShowError.ShowFailed(details = draraTixError.name))
        }

        override fun onAdImpression(placement: Placement) {
            logInfo("Fullscreen") { "callback onAdImpression placement -> ${placement.name}" }
            showListener?.onNetworkImpression()
        }
    }

    private fun loadDraratixAd(placementId: String) {
        placement = DraraTix.getPlacement(placementId)
        placement?.loadAd { available ->
            logDebug("Fullscreen") { "call isAdAvailable $available|$placementId" }
            if (available) {
                loadListener?.onLoaded(AdapterLoadInfo())
            } else {
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(details = "NO_FILL"))
            }
        }
    }

    /**
     * Returns false before onLoad, and whenever no placement was obtained.
     */
    override fun isReady(): Boolean {
        val isAdAvailable = placement?.isAdAvailable ?: false
        logDebug("Fullscreen") { "call isReady() -> $isAdAvailable" }
        return isAdAvailable
    }

    override fun onDestroy() {
        logDebug("Fullscreen") { "call destroy() wasAdded -> $wasAdded" }
        // Instances with avoidInUse never claim an id, and rejected instances have wasAdded false,
        // so neither removes an entry here.
        if (wasAdded && !avoidInUse) {
            placementIdInUse -= loadParams.placementId
        }
    }

    override fun onLoad() {
        logDebug("Fullscreen") { "call load()" }
        val placementId = this.loadParams.placementId
        // With avoidInUse the set is bypassed entirely: the placement loads even if another
        // adapter holds the id, and no claim is recorded.
        if (avoidInUse) {
            logDebug("Fullscreen") { "placementId $placementId avoid in use" }
            loadDraratixAd(placementId)
        } else {
            // For example, if adapter A claimed "p1" and has not been destroyed, a second adapter
            // B for "p1" fails with ALREADY_LOADED and leaves wasAdded false.
            if (placementIdInUse.contains(placementId)) {
                logDebug("Fullscreen") { "placementId $placementId ALREADY_LOADED" }
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(details = "ALREADY_LOADED"))
            } else {
                // The claim is made before the load result is known and stays in place after
                // NO_FILL until onDestroy runs.
                wasAdded = true
                placementIdInUse += placementId
                loadDraratixAd(placementId)
            }
        }
    }

    override fun onShowed(activity: Activity) {
        logDebug("Fullscreen") { "call onShowed()" }
        // The show callbacks are attached only here, so none of placementListener's events fire
        // before this call.
        placement?.showAd(placementListener)
    }
}
