/*
 * Connects the mediation core's rewarded lifecycle to the Moloco SDK's rewarded interstitial. The
 * flow runs in a fixed order. onLoad checks that the Activity behind the weak reference still
 * exists and then requests creation for the placement, with this adapter as the callback. invoke
 * keeps the created ad and loads it with the bid response, or reports a creation failure. Load and
 * show events from the SDK are forwarded to the inherited load and show listeners, and the
 * user-rewarded event is forwarded to the reward listener. The stored ad is the state that
 * isReady, show and destroy share.
 */
package com.drabenex.xmediator.mediation.moloco.adapter.mediation

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.moloco.entities.MolocoLoadParams
import com.drabenex.xmediator.mediation.moloco.utils.buildAdErrorMessage
import com.drabenex.xmediator.mediation.moloco.utils.moloco
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import com.moloco.sdk.publisher.RewardedInterstitialAd
import com.moloco.sdk.publisher.RewardedInterstitialAdShowListener
import java.lang.ref.WeakReference

/**
 * Being a function of the created ad and a creation error, the adapter serves directly as the
 * callback for Moloco.createRewardedInterstitial.
 */
class MolocoRewardedAdapter(
    private val loadParams: MolocoLoadParams,
    private val activityWeakReference: WeakReference<Activity>
) : RewardedAdapter(),
    (RewardedInterstitialAd?, MolocoAdError.AdCreateError?) -> Unit {

    /**
     * Assigned only after a successful creation in invoke; it stays null otherwise, so readiness,
     * show and destroy treat a missing ad as nothing to do.
     */
    private var rewardedAd: RewardedInterstitialAd? = null

    /**
     * A new listener is made for each load call; the loadListener used inside it is the adapter's
     * inherited property.
     */
    private fun loadListener(): AdLoad.Listener {
        return object : AdLoad.Listener {
            override fun onAdLoadFailed(error: MolocoAdError) {
                XMediatorLogger.debug(Category.moloco) { error.buildAdErrorMessage() }

                // The numeric code is the ordinal of the SDK error type, so codes follow the
                // enum's declaration order; the name and description are passed as they are.
                loadListener?.onFailedToLoad(
                    AdapterLoadError.RequestFailed(
                        error.errorType.ordinal,
                        error.errorType.name,
                        error.description
                    )
                )
            }

            override fun onAdLoadSuccess(ad: MolocoAd) {
                XMediatorLogger.debug(Category.moloco) { "onLoaded" }
                loadListener?.onLoaded(AdapterLoadInfo())
            }
        }
    }

    private fun showListener(): RewardedInterstitialAdShowListener {
        return object : RewardedInterstitialAdShowListener {
            override fun onAdClicked(ad: MolocoAd) {
                XMediatorLogger.debug(Category.moloco) { "onAdClicked" }
                showListener?.onClicked()
            }

            override fun onAdHidden(ad: MolocoAd) {
                XMediatorLogger.debug(Category.moloco) { "onAdHidden" }
                showListener?.onDismissed()
            }

            override fun onAdShowFailed(error: MolocoAdError) {
                XMediatorLogger.error(Category.moloco) { error.buildAdErrorMessage() }
                // Show failures pass only the ordinal and type name, not the description that load
                // failures include.
                showListener?.onFailedToShow(
                    AdapterShowError.ShowFailed(
                        error.errorType.ordinal,
                        error.errorType.name
                    )
                )
            }

            override fun onAdShowSuccess(ad: MolocoAd) {
                XMediatorLogger.debug(Category.moloco) { "onAdShowSuccess" }
                showListener?.onShowed()
            }

            /**
             * Video start and completion are only logged; neither one grants the reward.
             */
            override fun onRewardedVideoCompleted(ad: MolocoAd) {
                XMediatorLogger.debug(Category.moloco) { "onRewardedVideoCompleted" }
            }

            override fun onRewardedVideoStarted(ad: MolocoAd) {
                XMediatorLogger.debug(Category.moloco) { "onRewardedVideoStarted" }
            }

            /**
             * The reward is granted only on this SDK event, and only when a reward listener is
             * set.
             */
            override fun onUserRewarded(ad: MolocoAd) {
                XMediatorLogger.debug(Category.moloco) { "onUserRewarded" }
                rewardListener?.onEarnReward()
            }
        }
    }

    override fun invoke(ad: RewardedInterstitialAd?, error: MolocoAdError.AdCreateError?) {
        if (ad == null) {
            // Each missing field falls back on its own, e.g. a null error gives code -100, type
            // UNKNOWN_ERROR and the generic description.
            val rawErrorCode = error?.errorCode ?: -100
            val rawErrorType = error?.name ?: "UNKNOWN_ERROR"
            val rawErrorDescription = error?.description ?: "Moloco didn't return specific error"

            XMediatorLogger.info(Category.moloco) { "Failed to create rewarded: $rawErrorType - code: $rawErrorCode - description: $rawErrorDescription" }

            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    rawErrorCode,
                    rawErrorType,
                    rawErrorDescription
                )
            )
        } else {
            rewardedAd = ad
            // The load result reaches the core asynchronously through the listener from
            // loadListener().
            rewardedAd?.load(loadParams.bidResponse, loadListener())
        }
    }

    override fun isReady(): Boolean {
        // Reports false until the ad exists and the SDK marks it as loaded.
        return rewardedAd?.isLoaded ?: false
    }

    override fun onDestroy() {
        XMediatorLogger.debug(Category.moloco) { "Adapter destroy() called" }
        rewardedAd?.destroy()
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.moloco) { "Adapter load() called" }

        // The Activity is checked only here; when it has been collected, the load fails with
        // MISSING_ACTIVITY and creation is never requested.
        if (activityWeakReference.get() == null) {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    message = "MISSING_ACTIVITY"
                )
            )
            return
        }

        Moloco.createRewardedInterstitial(loadParams.placement, null, this)
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.moloco) { "Adapter show() called" }

        // If creation never succeeded, the safe call skips the show, and the show listener gets no
        // event.
        rewardedAd?.show(showListener())
    }
}
