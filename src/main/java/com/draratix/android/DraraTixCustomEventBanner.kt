/*
 * Adapts a DraraTix banner to the Google mobile ads mediation banner API. A load request is
 * checked for a usable context, server parameters and a distributor id, and then the DraraTix SDK
 * is initialized. If initialization succeeds, a banner sized to the requested width and height is
 * built and loaded, and the outcome goes to the mediation load callback. A loaded banner gets a
 * ten-minute coroutine that destroys it unless getView is called first, and detaching the view
 * from its window also cancels that timer and destroys the view. attachJob is the state shared by
 * the timer, getView and the detach listener.
 */
package com.draratix.android

import android.content.Context
import android.util.Log
import android.view.View
import android.view.View.OnAttachStateChangeListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.draratix.android.sdk.banner.DraraTixBannerListener
import com.draratix.android.sdk.banner.DraraTixBannerSize
import com.draratix.android.sdk.banner.DraraTixBannerView
import java.lang.ref.WeakReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Mediation adapter that loads one DraraTix banner per request and ties the banner's lifetime to its
 * window attachment or to an expiry timer.
 */
class DraraTixCustomEventBanner : DraraTixCustomEvent(), OnAttachStateChangeListener {
    private var contextWeakReference: WeakReference<Context?>? = null
    /**
     * Written on each load before initialization starts and read later by the success and failure
     * paths, so a second load on the same instance replaces the value an earlier pending load will
     * see.
     */
    private var placementName = ""
    /**
     * The pending expiry timer for the current banner, or null when none runs; getView, detachment
     * and the timer itself each clear it.
     */
    internal var attachJob: Job? = null

    override fun loadBannerAd(
        mediationAdConfiguration: MediationBannerAdConfiguration,
        mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd?, MediationBannerAdCallback?>
    ) {
        Log.d(
            TAG,
            "Banner Ad requested for ${hashCode()}"
        )

        // Check context
        val context = mediationAdConfiguration.context
        // Every early return below reports ERROR_CODE_NO_FILL and never reaches SDK
        // initialization.
        if (isInvalidContext(context)) {
            onFailure(
                mediationAdLoadCallback,
                AdRequest.ERROR_CODE_NO_FILL,
                "Context is invalid"
            )
            return
        }

        // Check server parameters
        val serverParameters = getParametersFromBundle(mediationAdConfiguration.serverParameters)
        if (serverParameters == null) {
            onFailure(
                mediationAdLoadCallback,
                AdRequest.ERROR_CODE_NO_FILL,
                "Server parameters are null"
            )
            return
        }

        // Check distributorId
        val distributorId = getDistributorId(serverParameters)
        if (distributorId == null) {
            Log.e(
                TAG,
                "Distributor is invalid, initialization failed"
            )
            onFailure(
                mediationAdLoadCallback,
                AdRequest.ERROR_CODE_NO_FILL,
                "Distributor is invalid, initialization failed"
            )
            return
        }

        val adSize: AdSize = mediationAdConfiguration.adSize
        contextWeakReference = WeakReference(context)
        placementName = getPlacementName(serverParameters, "")

        // The flag is true only when the tag equals TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, so a
        // false or unspecified tag both pass false. Each lambda captures this request's context,
        // size and callback, so the outcome is reported to the matching request.
        DraraTixInitController.initializeSDKWithDistributorId(
            context,
            distributorId,
            mediationAdConfiguration.taggedForChildDirectedTreatment() == TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
            { initializationSuccessful(context, adSize, mediationAdLoadCallback) },
            { initializationFailed(mediationAdLoadCallback) },
        )
    }

    private fun initializationSuccessful(
        context: Context,
        adSize: AdSize,
        mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd?, MediationBannerAdCallback?>
    ) {
        // placementName is read from the field when initialization completes, not when the request
        // was made.
        val bannerView = DraraTixBannerView(
            context,
            placementName = placementName,
            bannerSize = getAdSize(adSize)
        )
        // The single boolean result picks the path: true hands the view to mediation, false
        // reports no fill and destroys it.
        bannerView.loadAd { success ->
            if (success) {
                onAdLoaded(bannerView, mediationAdLoadCallback)
            } else {
                onAdFailedToLoad(bannerView, mediationAdLoadCallback)
            }
        }
    }

    private fun initializationFailed(mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd?, MediationBannerAdCallback?>) {
        onFailure(
            mediationAdLoadCallback,
            AdRequest.ERROR_CODE_NO_FILL,
            "Initialization Failed"
        )
    }

    private fun onAdFailedToLoad(view: DraraTixBannerView,
                                 mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd?, MediationBannerAdCallback?>) {
        Log.e(
            TAG,
            "onAdFailedToLoad"
        )
        onFailure(
            mediationAdLoadCallback,
            AdRequest.ERROR_CODE_NO_FILL,
            "Ad not available for placement $placementName"
        )
        // Destroyed after the failure is reported, because the view was never handed to mediation
        // and nothing else releases it.
        view.destroy()
    }

    private fun onAdLoaded(
        view: DraraTixBannerView,
        mediationAdLoadCallback: MediationAdLoadCallback<MediationBannerAd?, MediationBannerAdCallback?>
    ) {
        // Registered before the ad is returned, so once the host attaches and later detaches the
        // view, onViewDetachedFromWindow destroys it.
        view.addOnAttachStateChangeListener(this)

        // Ads should be consumed within 10m of load.  Otherwise, they expire
        val ad = object : MediationBannerAd {
            // Cancelling the timer here keeps a banner that is fetched within ten minutes; from
            // then on only detachment destroys it.
            override fun getView(): View {
                Log.d(
                    TAG,
                    "Banner View Requested"
                )
                attachJob?.cancel()
                attachJob = null
                return view
            }
        }
        Log.d(
            TAG,
            "onAdLoaded"
        )

        // MainScope runs on the main dispatcher, so destroy happens on the UI thread; 600000 ms is
        // 10 × 60 × 1000.
        attachJob = MainScope().launch {
            delay(600000) // 10 minutes
            Log.d(TAG, "Banner not requested within 10m.  Destroying")
            view.destroy()
            attachJob = null
        }

        // The listener is attached only after onSuccess returns the ad callback, so banner events
        // raised before this line are not forwarded; the !! throws if onSuccess returns null.
        val callback = mediationAdLoadCallback.onSuccess(ad)
        view.setListener(generateBannerListener(callback!!))
    }

    /**
     * Passes the requested width and height through unchanged as a custom DraraTix size.
     */
    private fun getAdSize(adSize: AdSize): DraraTixBannerSize {
        return DraraTixBannerSize.DraraTixAdSizeCustom(
            adSize.width,
            adSize.height
        )
    }

    private fun generateBannerListener(
        mediationBannerAdCallback: MediationBannerAdCallback
    ): DraraTixBannerListener {
        // Forwards each DraraTix banner event to the matching mediation callback.
        return object : DraraTixBannerListener {
            override fun onAdClosed(view: DraraTixBannerView) {
                Log.d(
                    TAG,
                    "onAdClosed"
                )
                mediationBannerAdCallback.onAdClosed()
            }

            override fun onAdImpression(view: DraraTixBannerView) {
                Log.d(
                    TAG,
                    "onAdImpression"
                )
                mediationBannerAdCallback.reportAdImpression()
            }

            override fun onAdClicked(view: DraraTixBannerView) {
                Log.d(
                    TAG,
                    "onAdClicked"
                )
                mediationBannerAdCallback.reportAdClicked()
            }

            /**
             * The deprecated event is still forwarded so mediation keeps receiving it while the
             * SDK emits it.
             */
            @Deprecated("This callback will be removed on a future SDK release.\nUse the app's lifecycle or the activity's lifecycle events as alternative.")
            override fun onAdLeftApplication(view: DraraTixBannerView) {
                Log.d(
                    TAG,
                    "onAdLeftApplication"
                )
                mediationBannerAdCallback.onAdLeftApplication()
            }

            override fun onAdOpened(view: DraraTixBannerView) {
                Log.d(
                    TAG,
                    "onAdOpened"
                )
                mediationBannerAdCallback.onAdOpened()
            }
        }
    }

    /**
     * Attachment only logs, and nothing restarts the expiry timer here.
     */
    override fun onViewAttachedToWindow(v: View) {
        Log.d(
            TAG,
            "Banner attached to window"
        )
    }

    /**
     * Detachment is treated as the end of the banner's life, so a view detached and reattached
     * stays destroyed. The cast holds because onAdLoaded registers this listener only on a
     * DraraTixBannerView.
     */
    override fun onViewDetachedFromWindow(v: View) {
        Log.d(TAG, "Banner detached from window ${hashCode()}" )

        attachJob?.cancel()
        attachJob = null
        (v as DraraTixBannerView).destroy()
    }

    companion object {
        /**
         * Shared log tag for every message in this adapter.
         */
        private const val TAG = "DraraTixBanner"
    }
}
