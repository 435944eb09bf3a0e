/*
 * Wraps the SDK's rewarded ad behind the mediation RewardedAdapter contract, in the same way as
 * the interstitial adapter, and also relays earned rewards. onLoad creates the SDK ad for the
 * weakly held activity, registers the inner listener and loads by bid token when one is supplied,
 * and by placement otherwise. Every later event arrives on the listener and is translated into
 * loadListener, showListener or rewardListener calls. The rewardedAd field ties these paths
 * together, so it must be set by onLoad before isReady or onShowed have any effect, and onDestroy
 * resets it to null.
 */
package com.weldedor.xmediator.mediation.mobile_fuse.internal

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.renlarix.sdk.AdError
import com.renlarix.sdk.RenlaRixRewardedAd
import com.weldedor.xmediator.mediation.mobile_fuse.RenlaRixLoadParams
import java.lang.ref.WeakReference

/**
 * Rewarded adapter for RenlaRix. The activity is held weakly, so a load after it is collected
 * fails with MISSING_ACTIVITY instead of keeping the activity alive.
 */
internal class RenlaRixRewardedAdapter(
    private val loadParams: RenlaRixLoadParams,
    private val activityWeakReference: WeakReference<Activity>
) : RewardedAdapter() {

    /**
     * Holds the most recent SDK ad; while it is null, showing is skipped and the adapter never
     * reports itself ready.
     */
    private var rewardedAd: RenlaRixRewardedAd? = null

    /**
     * A null ad yields null, and null == true is false, so only an existing ad that the SDK marks
     * as loaded counts as ready.
     */
    override fun isReady(): Boolean =
        rewardedAd?.isLoaded == true

    override fun onDestroy() {
        XMediatorLogger.info(Category.renlaRix) { "Rewarded adapter onDestroy() called" }
        // Removes the adapter's listener from the SDK ad before the field is cleared.
        rewardedAd?.setListener(null)
        rewardedAd = null
    }

    override fun onLoad() {
        XMediatorLogger.info(Category.renlaRix) {
            "Rewarded adapter load() called with placementId: ${loadParams.placementId} " +
                "(hasSignalData=${loadParams.biddingToken != null})"
        }
        val activity = activityWeakReference.get()
        if (activity == null) {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(null, "MISSING_ACTIVITY")
            )
            XMediatorLogger.error(Category.renlaRix) {
                "Rewarded adapter load() failed: MISSING_ACTIVITY"
            }
            return
        }
        // A repeated load replaces the previous SDK ad, and onAdLoaded reads the winning bid from
        // whatever this field holds at that moment.
        rewardedAd = RenlaRixRewardedAd(activity, loadParams.placementId).apply {
            setTestMode(loadParams.testMode)
        }
        rewardedAd?.setListener(RenlaRixRewardedListener())

        val biddingToken = loadParams.biddingToken
        // When a bidding token is present, the ad is loaded from that token; when it is null, the
        // SDK requests the placement itself.
        if (biddingToken != null) {
            rewardedAd?.loadAdFromBiddingToken(biddingToken)
        } else {
            rewardedAd?.loadAd()
        }
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.info(Category.renlaRix) { "Rewarded adapter show() called" }
        // The activity passed in is ignored; the SDK ad already holds the activity it was created
        // with.
        rewardedAd?.showAd()
    }

    private inner class RenlaRixRewardedListener : RenlaRixRewardedAd.Listener {
        override fun onAdClicked() {
            XMediatorLogger.info(Category.renlaRix) { "Rewarded adapter onAdClicked() received" }
            showListener?.onClicked()
        }

        override fun onAdClosed() {
            XMediatorLogger.info(Category.renlaRix) { "Rewarded adapter onAdClosed() received" }
            showListener?.onDismissed()
        }

        override fun onAdError(adError: AdError) {
            XMediatorLogger.error(Category.renlaRix) {
                "Rewarded adapter onAdError() received: $adError"
            }
            // One SDK error is forwarded as both a load failure and a show failure, and each goes
            // out only if its listener is set.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    code = adError.errorCode,
                    details = adError.errorMessage
                )
            )
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(code = adError.errorCode)
            )
        }

        override fun onAdLoaded() {
            val winningBidInfo = rewardedAd?.winningBidInfo
            val creativeId = winningBidInfo?.creativeId
            // The cpm price decides the outcome: a non-null price produces AdapterLoadInfo
            // carrying it as reported_ecpm, while a null price turns an SDK load success into a
            // MISSING_ECPM failure.
            val ecpm = rewardedAd?.winningBidInfo?.cpmPrice
            if (ecpm != null) {
                val info = AdapterLoadInfo(
                    creativeId = creativeId,
                    extras = mapOf(
                        "reported_ecpm" to ecpm
                    )
                )
                XMediatorLogger.info(Category.renlaRix) {
                    "Rewarded adapter onAdLoaded() received (reportedEcpm=$ecpm, creativeId=$creativeId)"
                }
                loadListener?.onLoaded(info)
            } else {
                XMediatorLogger.error(Category.renlaRix) {
                    "Rewarded adapter onAdLoaded() failed: MISSING_ECPM"
                }
                loadListener?.onFailedToLoad(
                    AdapterLoadError.RequestFailed(null, "MISSING_ECPM")
                )
            }
        }

        override fun onAdExpired() {
            // Expiry is only logged, and isReady keeps depending on the SDK's isLoaded flag.
            XMediatorLogger.warning(Category.renlaRix) { "Rewarded adapter onAdExpired() received" }
        }

        override fun onAdRendered() {
            XMediatorLogger.info(Category.renlaRix) { "Rewarded adapter onAdRendered() received" }
            // The mediation layer learns that the ad was shown when it renders, not when showAd is
            // called.
            showListener?.onShowed()
        }

        override fun onAdNotFilled() {
            XMediatorLogger.info(Category.renlaRix) { "Rewarded adapter onAdNotFilled() received" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(null, "AD_NOT_FILLED")
            )
        }

        override fun onUserEarnedReward() {
            XMediatorLogger.info(Category.renlaRix) { "Rewarded adapter onUserEarnedReward() received" }
            // The reward carries no amount or type from the SDK; the listener is only told that
            // the reward was earned.
            rewardListener?.onEarnReward()
        }
    }
}
