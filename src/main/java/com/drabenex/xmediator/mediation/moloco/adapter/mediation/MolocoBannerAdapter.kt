/*
 * Wraps a Moloco banner for the mediation core. load() checks the activity is still alive, then
 * asks the SDK to create an MREC, tablet or standard banner, with the adapter itself as the
 * creation callback. In invoke, a created banner is loaded with the stored bid response, gets a
 * show listener and is exposed as view. Load and show results reach the core's listeners through
 * two small SDK listener objects. destroy() tears the banner down and sets a flag, so a creation
 * callback arriving later destroys its banner instead of loading it.
 */
package com.drabenex.xmediator.mediation.moloco.adapter.mediation

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.moloco.entities.MolocoLoadParams
import com.drabenex.xmediator.mediation.moloco.utils.buildAdErrorMessage
import com.drabenex.xmediator.mediation.moloco.utils.moloco
import com.moloco.sdk.publisher.AdLoad
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.BannerAdShowListener
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.MolocoAd
import com.moloco.sdk.publisher.MolocoAdError
import java.lang.ref.WeakReference

// The adapter itself is the callback for Moloco's banner creation calls.
class MolocoBannerAdapter(
    private val loadParams: MolocoLoadParams,
    private val bannerSize: BannerSize,
    private val activityWeakReference: WeakReference<Activity>,
) : BannerAdapter, (Banner?, MolocoAdError.AdCreateError?) -> Unit {

    /**
     * Null until creation succeeds; it then holds the SDK banner itself.
     */
    override var view: View? = null
    override var loadListener: LoadableListener? = null
    override var showListener: AdapterShowListener? = null
    /**
     * Nothing here changes it from false.
     */
    override var networkImpressionAware: Boolean = false
    private var molocoBanner: Banner? = null
    /**
     * Set by destroy() and checked in invoke, which may run after destroy().
     */
    private var destroyed = false

    override fun load() {
        XMediatorLogger.debug(Category.moloco) { "Adapter load() called" }

        // Only the activity's presence is checked; the activity is not passed to the SDK.
        if (activityWeakReference.get() == null) {
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(message = "MISSING_ACTIVITY"))
            return
        }

        // Only Mrec and Tablet have their own calls; every other size falls through to the
        // standard banner.
        if (bannerSize == BannerSize.Mrec) {
            Moloco.createMREC(
                loadParams.placement,
                null,
                this
            )
        } else if (bannerSize == BannerSize.Tablet) {
            Moloco.createBannerTablet(
                loadParams.placement,
                null,
                this
            )
        } else {
            Moloco.createBanner(
                loadParams.placement,
                null,
                this
            )
        }
    }

    override fun destroy() {
        XMediatorLogger.debug(Category.moloco) { "Adapter destroy() called" }
        // The show listener is cleared before destroy, so teardown forwards no show callbacks to
        // the core.
        molocoBanner?.setAdShowListener(null)
        molocoBanner?.destroy()
        // Set even when no banner exists yet, so a creation still pending is discarded in invoke.
        destroyed = true
    }

    override fun invoke(banner: Banner?, error: MolocoAdError.AdCreateError?) {
        // A banner created after destroy() is destroyed at once, not loaded.
        if (destroyed) {
            banner?.destroy()
        } else if (banner == null) {
            // Without an SDK error, the defaults are -100 and UNKNOWN_ERROR.
            val code = error?.errorCode ?: -100
            val message = error?.name ?: "UNKNOWN_ERROR"
            val description = error?.description ?: "Moloco didn't return specific error"
            XMediatorLogger.info(Category.moloco) { "Failed to create banner: $message - code: $code - description: $description" }
            loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(code, message, description))
        } else {
            XMediatorLogger.debug(Category.moloco) { "Banner created successfully" }
            molocoBanner = banner
            // The load outcome arrives through the listener from loadListener(), not through this
            // creation callback.
            molocoBanner?.load(loadParams.bidResponse, loadListener())
            molocoBanner?.setAdShowListener(showListener())
            // view is exposed as soon as loading starts, before onLoaded is reported.
            view = molocoBanner
        }
    }

    /**
     * Each call builds a new listener. It reads the core's loadListener when the callback fires,
     * so a listener replaced after load() still receives results.
     */
    private fun loadListener(): AdLoad.Listener = object : AdLoad.Listener {

        override fun onAdLoadSuccess(molocoAd: MolocoAd) {
            XMediatorLogger.debug(Category.moloco) { "onAdLoadSuccess" }
            loadListener?.onLoaded(AdapterLoadInfo())
        }

        override fun onAdLoadFailed(molocoAdError: MolocoAdError) {
            XMediatorLogger.info(Category.moloco) { molocoAdError.buildAdErrorMessage() }
            // The code is the ordinal of the SDK error type, not an SDK error code.
            loadListener?.onFailedToLoad(
                AdapterLoadError.RequestFailed(
                    molocoAdError.errorType.ordinal,
                    molocoAdError.errorType.name,
                    molocoAdError.description
                )
            )
        }
    }

    private fun showListener(): BannerAdShowListener = object : BannerAdShowListener {

        // Only logged; no show or impression event is forwarded to the core.
        override fun onAdShowSuccess(molocoAd: MolocoAd) {
            XMediatorLogger.debug(Category.moloco) { "onAdShowSuccess" }
        }

        override fun onAdShowFailed(molocoAdError: MolocoAdError) {
            XMediatorLogger.error(Category.moloco) { molocoAdError.buildAdErrorMessage() }
            showListener?.onFailedToShow(
                AdapterShowError.ShowFailed(
                    molocoAdError.errorType.ordinal,
                    molocoAdError.errorType.name
                )
            )
        }

        override fun onAdClicked(molocoAd: MolocoAd) {
            XMediatorLogger.debug(Category.moloco) { "onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdHidden(molocoAd: MolocoAd) {
            XMediatorLogger.debug(Category.moloco) { "onAdHidden" }
            // The SDK's hidden event is reported to the core as a dismissal.
            showListener?.onDismissed()
        }
    }
}
