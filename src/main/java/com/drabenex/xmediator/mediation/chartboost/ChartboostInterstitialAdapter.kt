/*
 * Adapts a Chartboost interstitial to the mediation InterstitialAdapter contract. onLoad builds
 * and caches an Interstitial, onShowed shows it if it is cached, and one callback object turns
 * Chartboost events into calls on the inherited load and show listeners. The Interstitial
 * reference is the only state. onDestroy clears it, and after that isReady reports false and
 * onShowed does nothing until onLoad runs again.
 */
package com.drabenex.xmediator.mediation.chartboost

import android.app.Activity
import com.chartboost.sdk.ads.Interstitial
import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.chartboost.entities.ChartboostLoadParams
import com.drabenex.xmediator.mediation.chartboost.utils.Chartboost

class ChartboostInterstitialAdapter(
    private val loadParams: ChartboostLoadParams
) : InterstitialAdapter() {

    private var chartboostInterstitial: Interstitial? = null

    /**
     * Returns true only when an Interstitial exists and Chartboost reports its ad cached; before
     * onLoad or after onDestroy this is false.
     */
    override fun isReady(): Boolean =
        chartboostInterstitial?.isCached() ?: false

    override fun onDestroy() {
        chartboostInterstitial = null
        XMediatorLogger.debug(Category.Chartboost) { "onDestroy" }
    }

    override fun onLoad() {
        XMediatorLogger.debug(Category.Chartboost) { "onLoad" }
        // interstitialCallback is a property set at construction, so it already exists when onLoad
        // runs even though it is declared further down; each load replaces any earlier
        // Interstitial.
        chartboostInterstitial = Interstitial(
            loadParams.adLocation,
            interstitialCallback,
            loadParams.mediation
        )
        chartboostInterstitial?.cache()
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.debug(Category.Chartboost) { "onShowed" }
        // If the ad is not cached, nothing is shown and no show listener call is made.
        if (chartboostInterstitial?.isCached() == true) {
            chartboostInterstitial?.show()
        }
    }

    private val interstitialCallback = object : InterstitialCallback {

        override fun onAdClicked(event: ClickEvent, error: ClickError?) {
            XMediatorLogger.debug(Category.Chartboost) { "onAdClicked" }
            // Clicks that arrive with a ClickError are logged but not reported to the show
            // listener.
            if (error == null) {
                showListener?.onClicked()
            }
        }

        override fun onAdDismiss(event: DismissEvent) {
            XMediatorLogger.debug(Category.Chartboost) { "onAdDismiss" }
            showListener?.onDismissed()
        }

        override fun onAdLoaded(event: CacheEvent, error: CacheError?) {
            if (error == null) {
                XMediatorLogger.debug(Category.Chartboost) { "onAdLoaded" }
                loadListener?.onLoaded()
            } else {
                XMediatorLogger.warning(Category.Chartboost) { "onFailedToLoad: with code ${error.code.name} -> ${error.exception?.message}" }
                // The Chartboost error code name is forwarded as the failure message.
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = error.code.name))
            }
        }

        // Nothing happens here; onShowed is reported from onAdShown instead.
        override fun onAdRequestedToShow(event: ShowEvent) {
        }

        override fun onAdShown(event: ShowEvent, error: ShowError?) {
            if (error == null) {
                XMediatorLogger.debug(Category.Chartboost) { "onAdShown" }
                showListener?.onShowed()
            } else {
                XMediatorLogger.warning(Category.Chartboost) { "onFailedToShow: with code ${error.code.name} -> ${error.exception?.message}" }
                // As with load failures, the Chartboost error code name becomes the show failure
                // message.
                showListener?.onFailedToShow(AdapterShowError.ShowFailed(message = error.code.name))
            }
        }

        override fun onImpressionRecorded(event: ImpressionEvent) {
            XMediatorLogger.debug(Category.Chartboost) { "onImpressionRecorded" }
            // The Chartboost impression is forwarded as a network impression, separate from the
            // onShowed call made in onAdShown.
            showListener?.onNetworkImpression()
        }
    }
}
