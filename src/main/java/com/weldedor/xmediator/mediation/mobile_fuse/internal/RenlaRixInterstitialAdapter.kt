/*
 * Wraps the SDK's interstitial ad behind the mediation InterstitialAdapter contract. onLoad builds
 * a fresh SDK ad for the weakly held activity, attaches the inner listener and starts either a
 * bid-token load or a plain load. The SDK then reports back only through that listener, which
 * turns each event into loadListener or showListener calls. The nullable interstitialAd field is
 * the state that load, show, isReady and the callbacks share, so onLoad must run before onShowed
 * or isReady can do anything, and onDestroy clears it.
 */
package com.weldedor.xmediator.mediation.mobile_fuse.internal

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.renlarix.sdk.AdError
import com.renlarix.sdk.RenlaRixInterstitialAd
import com.weldedor.xmediator.mediation.mobile_fuse.RenlaRixLoadParams
import java.lang.ref.WeakReference

/**
 * Interstitial adapter for RenlaRix. The activity is held weakly, so a load after it is
 * collected fails with MISSING_ACTIVITY instead of keeping the activity alive.
 */
internal class RenlaRixInterstitialAdapter(
    private val loadParams: RenlaRixLoadParams,
    private val activityWeakReference: WeakReference<Activity>
) : InterstitialAdapter() {

    /**
     * Set by onLoad and cleared by onDestroy; while it is null, showing does nothing and isReady
     * reports false.
     */
    private var interstitialAd: RenlaRixInterstitialAd? = null

    /**
     * Comparing with true turns a null ad into false, so readiness needs both a created ad and the
     * SDK's own loaded flag.
     */
    override fun isReady(): Boolean =
        interstitialAd?.isLoaded == true

    override fun onDestroy() {
        XMediatorLogger.info(Category.renlaRix) { "Interstitial adapter onDestroy() called" }
        // Detaches the inner listener from the SDK ad before the reference is dropped.
        interstitialAd?.setListener(null)
        interstitialAd = null
    }

    override fun onLoad() {
        XMediatorLogger.info(Category.renlaRix) {
            "Interstitial adapter load() called with placementId: ${loadParams.placementId} " +
                "(hasSignalData=${loadParams.biddingToken != null})"
        }
        val activity = activityWeakReference.get()
        if (activity == null) {
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(null, "MISSING_ACTIVITY")
            )
            XMediatorLogger.error(Category.renlaRix) {
                "Interstitial adapter load() failed: MISSING_ACTIVITY"
            }
            return
        }
        // Each load builds a new SDK ad and overwrites the field, so the callbacks that read
        // interstitialAd see the most recent load.
        interstitialAd = RenlaRixInterstitialAd(activity, loadParams.placementId).apply {
            setTestMode(loadParams.testMode)
        }
        interstitialAd?.setListener(RenlaRixInterstitialListener())

        val biddingToken = loadParams.biddingToken
        // A non-null token selects the bidding path; with a null token the SDK makes its own
        // request for the placement.
        if (biddingToken != null) {
            interstitialAd?.loadAdFromBiddingToken(biddingToken)
        } else {
            interstitialAd?.loadAd()
        }
    }

    override fun onShowed(activity: Activity) {
        XMediatorLogger.info(Category.renlaRix) { "Interstitial adapter show() called" }
        // The activity argument is not passed on, because the SDK ad was bound to an activity when
        // it was loaded.
        interstitialAd?.showAd()
    }

    private inner class RenlaRixInterstitialListener : RenlaRixInterstitialAd.Listener {
        override fun onAdClicked() {
            XMediatorLogger.info(Category.renlaRix) { "Interstitial adapter onAdClicked() received" }
            showListener?.onClicked()
        }

        override fun onAdClosed() {
            XMediatorLogger.info(Category.renlaRix) { "Interstitial adapter onAdClosed() received" }
            showListener?.onDismissed()
        }

        override fun onAdError(adError: AdError) {
            XMediatorLogger.error(Category.renlaRix) {
                "Interstitial adapter onAdError() received: $adError"
            }
            // The same error goes to both listeners, so whichever one is set receives it, during
            // load or during show.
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
            val winningBidInfo = interstitialAd?.winningBidInfo
            val creativeId = winningBidInfo?.creativeId
            // A loaded ad with no winning bid price is reported as a load failure, since the price
            // is the only entry in the extras map; creativeId may be null and is passed through
            // unchanged.
            val ecpm = interstitialAd?.winningBidInfo?.cpmPrice
            if (ecpm != null) {
                val info = AdapterLoadInfo(
                    creativeId = creativeId,
                    extras = mapOf(
                        "reported_ecpm" to ecpm
                    )
                )
                XMediatorLogger.info(Category.renlaRix) {
                    "Interstitial adapter onAdLoaded() received (reportedEcpm=$ecpm, creativeId=$creativeId)"
                }
                loadListener?.onLoaded(info)
            } else {
                XMediatorLogger.error(Category.renlaRix) {
                    "Interstitial adapter onAdLoaded() failed: MISSING_ECPM"
                }
                loadListener?.onFailedToLoad(
                    AdapterLoadError.RequestFailed(null, "MISSING_ECPM")
                )
            }
        }

        override fun onAdExpired() {
            // Only logged; no listener is told, and isReady keeps following the SDK's isLoaded
            // flag.
            XMediatorLogger.warning(Category.renlaRix) { "Interstitial adapter onAdExpired() received" }
        }

        override fun onAdRendered() {
            XMediatorLogger.info(Category.renlaRix) { "Interstitial adapter onAdRendered() received" }
            // Display success is reported when the SDK renders the ad, not when showAd is called.
            showListener?.onShowed()
        }

        override fun onAdNotFilled() {
            XMediatorLogger.info(Category.renlaRix) { "Interstitial adapter onAdNotFilled() received" }
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(null, "AD_NOT_FILLED")
            )
        }
    }
}
