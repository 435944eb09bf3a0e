/*
 * Wraps a DraraTix banner view so the mediation layer can drive it through BannerAdapter. On load,
 * the adapter builds the SDK view from the activity in the weak reference, the placement id and a
 * size mapped from BannerSize. It attaches the shared listener, exposes the view through view, and
 * turns the availability answer of loadAd into onLoaded or onFailedToLoad. The listener forwards
 * opened, clicked, impression and closed callbacks to showListener, and only logs when the user
 * leaves the app. destroy releases the SDK view and clears both references.
 */
package com.drabenex.xmediator.mediation.draratix

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.draratix.utils.logDebug
import com.drabenex.xmediator.mediation.draratix.utils.logInfo
import com.draratix.android.sdk.banner.DraraTixBannerListener
import com.draratix.android.sdk.banner.DraraTixBannerSize
import com.draratix.android.sdk.banner.DraraTixBannerView
import java.lang.ref.WeakReference

internal class DraraTixBannerAdapter(
    private val params: DraraTixLoadParams,
    private val activityWeakReference: WeakReference<Activity>,
    private val bannerSize: BannerSize
) : BannerAdapter {
    /**
     * Holds the same object as view once load has run, typed as the SDK class so destroy can call
     * its destroy.
     */
    private var draraTixBannerView: DraraTixBannerView? = null

    override var view: View? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    override var networkImpressionAware: Boolean = false

    /**
     * One listener instance is created per adapter and reused for the view built in load. It reads
     * showListener at callback time, so a listener set after load still receives events.
     */
    private val bannerListener = object : DraraTixBannerListener {

        override fun onAdOpened(view: DraraTixBannerView) {
            logInfo("Banner") { "callback onAdOpened > ${view.placementName}" }
            showListener?.onShowed()
        }

        override fun onAdClicked(view: DraraTixBannerView) {
            logInfo("Banner") { "callback onAdClicked view -> ${view.placementName}" }
            showListener?.onClicked()
        }

        override fun onAdImpression(view: DraraTixBannerView) {
            logInfo("Banner") { "callback onAdImpression > ${view.placementName}" }
            showListener?.onNetworkImpression()
        }

        override fun onAdClosed(view: DraraTixBannerView) {
            logInfo("Banner") { "callback onAdClosed > ${view.placementName}" }
            showListener?.onDismissed()
        }

        override fun onAdLeftApplication(view: DraraTixBannerView) {
            logInfo("Banner") { "callback onAdLeftApplication > ${view.placementName}" }
        }
    }

    /**
     * The when covers all three BannerSize cases with no else branch, so a new BannerSize value
     * will not compile until it is mapped here. For example, Tablet requests the leaderboard size.
     */
    private fun getBannerSize(): DraraTixBannerSize = when (bannerSize) {
        BannerSize.Phone -> DraraTixBannerSize.DraraTixAdSizeBanner
        BannerSize.Tablet -> DraraTixBannerSize.DraraTixAdSizeLeaderboard
        BannerSize.Mrec -> DraraTixBannerSize.DraraTixAdSizeMediumRectangle
    }

    /**
     * Safe to call before any load, because both references are then null and only the fields are
     * cleared.
     */
    override fun destroy() {
        logDebug("Banner") { "call destroy()" }
        draraTixBannerView?.destroy()
        draraTixBannerView = null
        view = null
    }

    override fun load() {
        logDebug("Banner") { "call load()" }

        // The activity may already have been collected. In that case the failure is reported as
        // MISSING_ACTIVITY and no view is created.
        val context = activityWeakReference.get()
        if (context == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(details = "MISSING_ACTIVITY"))
            return
        }

        val view = DraraTixBannerView(context, placementId = params.placementId, bannerSize = getBannerSize())
        view.setListener(bannerListener)
        // The view is published before loadAd starts, so the host can read view as soon as
        // onLoaded arrives.
        this.view = view

        view.loadAd { available ->
            logDebug("Banner") { "call isAdAvailable $available" }
            // loadAd answers with a single availability flag. False is reported as
            // AD_NOT_AVAILABLE rather than as a separate no-fill error.
            if (available) {
                loadListener?.onLoaded(AdapterLoadInfo())
            } else {
                loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(details = "AD_NOT_AVAILABLE"))
            }
        }

        // The view is stored only after loadAd has been started, so a later destroy releases it
        // even while the load is still pending.
        draraTixBannerView = view
    }
}
