/*
 * Adapts an Ogury rewarded ad to the mediation RewardedAdapter contract. onLoad creates the ad for
 * the configured ad unit, attaches one shared listener object and starts loading. The SDK's
 * callbacks are relayed to the load, show and reward listeners from the base class. isReady and
 * onShowed both act on the stored ad, and onDestroy detaches the listener and drops that
 * reference.
 */
package com.drabenex.xmediator.mediation.ogury

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ogury.utils.ogury
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryReward
import com.ogury.ad.OguryRewardedAd
import com.ogury.ad.OguryRewardedAdListener

internal class OguryRewardedAdapter(
    private val loadParams: OguryLoadParams,
    private val applicationContext: Context
) : RewardedAdapter() {

    private var rewarded: OguryRewardedAd? = null
    /**
     * Set on the first reward and never cleared here, so it holds for this adapter's whole
     * lifetime.
     */
    private var rewardGiven = false

    /**
     * In test mode the suffix is appended: ad unit "abc" with test true loads "abc_test".
     */
    private fun adunitId(): String = with(loadParams) {
        if (test) {
            "${adunitId}_test"
        } else {
            adunitId
        }
    }

    private val rewardedListener: OguryRewardedAdListener = object : OguryRewardedAdListener {
        override fun onAdLoaded(rewardedAd: OguryRewardedAd) {
            XMediatorLogger.info(Category.ogury) { "Rewarded - onAdLoaded" }
            loadListener?.onLoaded()
        }

        override fun onAdRewarded(ad: OguryRewardedAd, reward: OguryReward) {
            XMediatorLogger.info(Category.ogury) { "Rewarded - onAdRewarded" }
            // Only report the reward once per ad
            if (!rewardGiven) {
                rewardListener?.onEarnReward()
                rewardGiven = true
            }
        }

        // One impression callback reports both the shown event and the network impression.
        override fun onAdImpression(rewardedAd: OguryRewardedAd) {
            XMediatorLogger.info(Category.ogury) { "Rewarded - onAdImpression" }
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onAdClicked(rewardedAd: OguryRewardedAd) {
            XMediatorLogger.debug(Category.ogury) { "Rewarded - onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdClosed(rewardedAd: OguryRewardedAd) {
            XMediatorLogger.debug(Category.ogury) { "Rewarded - onAdClosed" }
            showListener?.onDismissed()
        }

        // The error type picks which listener hears the failure; any other type is ignored.
        override fun onAdError(rewardedAd: OguryRewardedAd, error: OguryAdError) {
            when (error.type) {
                OguryAdError.Type.LOAD_ERROR -> {
                    XMediatorLogger.info(Category.ogury) { "Rewarded - load onAdError: ${error.code} - ${error.message}" }
                    loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code = error.code))
                }
                OguryAdError.Type.SHOW_ERROR -> {
                    XMediatorLogger.warning(Category.ogury) { "Rewarded - show onAdError: ${error.code} - ${error.message}" }
                    showListener?.onFailedToShow(AdapterShowError.ShowFailed(code = error.code))
                }
                else -> Unit
            }
        }
    }

    /**
     * False before onLoad and after onDestroy, because the ad reference is null then.
     */
    override fun isReady(): Boolean = rewarded?.isLoaded ?: false

    override fun onDestroy() {
        // Detaching the listener keeps late SDK callbacks from reaching the base listeners after
        // destroy.
        rewarded?.listener = null
        rewarded = null
    }

    override fun onLoad() {
        val adunitId = adunitId()
        XMediatorLogger.debug(Category.ogury) { "Rewarded - Loading adunit $adunitId" }
        // The listener and the stored reference are set before load(), so early callbacks find
        // both in place.
        OguryRewardedAd(applicationContext, adunitId).apply {
            listener = rewardedListener
            rewarded = this
            load()
        }
    }

    override fun onShowed(activity: Activity) {
        // Does nothing when no ad is stored.
        rewarded?.show()
    }
}
