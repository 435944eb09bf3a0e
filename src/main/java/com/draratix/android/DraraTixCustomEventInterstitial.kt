/*
 * Adapts a DraraTix placement to the Google Mobile Ads mediation interstitial interface.
 * loadInterstitialAd checks the context and server parameters, stores the placement name and a
 * weak context reference, then initializes the SDK. On success it registers an expiry handler,
 * loads the placement and reports the result to the load callback. A successful load keeps the
 * interstitial callback from onSuccess, and the show, expiry and display handlers forward events
 * through it; before that it is null and those forwards do nothing.
 */
package com.draratix.android

import android.content.Context
import android.util.Log
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.placement.Placement
import java.lang.ref.WeakReference

class DraraTixCustomEventInterstitial : DraraTixCustomEvent(),
    MediationInterstitialAd {

    /**
     * Empty until loadInterstitialAd stores the name from the server parameters, with
     * "Interstitial" passed to getPlacementName.
     */
    private var placementName: String = ""
    /**
     * Held weakly so the adapter does not keep the Context alive; showAd treats a cleared
     * reference as unable to show.
     */
    private var contextWeakReference: WeakReference<Context>? = null
    /**
     * Assigned only in onAdAvailable, so events raised before a successful load are dropped by the
     * safe calls.
     */
    private var mediationInterstitialAdCallback: MediationInterstitialAdCallback? = null

    companion object {
        private const val TAG = "DraraTixInterstitial"
    }

    /**
     * Looked up again on every access by the current placementName rather than cached.
     */
    private val interstitialPlacement: Placement
        get() = DraraTix.getPlacement(placementName)

    private fun initializationSuccessful(mediationAdLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) {
        // Registered before loadAd, so expiry is reported as a show failure with the same code 3
        // used for display errors.
        interstitialPlacement.doOnPlacementAdExpired { placement ->
            Log.d(TAG, "onAdExpired for placement ${placement.name}")
            mediationInterstitialAdCallback?.onAdFailedToShow(3, "Ad Expired for placement ${placement.name}.")
        }
        interstitialPlacement.loadAd { isAdAvailable ->
            Log.d(TAG, "Attempt to load ad for placement ${interstitialPlacement.name}")

            if (isAdAvailable) {
                Log.d(TAG, "Ad available for placement ${interstitialPlacement.name}")
                onAdAvailable(mediationAdLoadCallback)
            } else {
                Log.d(TAG, "Ad not available for placement ${interstitialPlacement.name}")
                onAdNotAvailable(interstitialPlacement, mediationAdLoadCallback)
            }
        }
    }

    private fun onAdAvailable(mediationAdLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) {
        // onSuccess returns the callback that later show, impression and expiry events are
        // forwarded through.
        mediationInterstitialAdCallback = mediationAdLoadCallback.onSuccess(this)
    }

    private fun onAdNotAvailable(placement: Placement, mediationAdLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) {
        // An empty load and a failed SDK initialization both reach the load callback as
        // ERROR_CODE_NO_FILL.
        mediationAdLoadCallback.onFailure(AdRequest.ERROR_CODE_NO_FILL, "Ad not available for placement ${placement.name}")
    }

    private fun showAd() {
        interstitialPlacement.showAd(
            onAdDismissed = {
                mediationInterstitialAdCallback?.onAdClosed()
            },
            onAdDisplayError = { placement, error ->
                Log.d(TAG, "onAdDisplayError for placement ${placement.name} with error $error")
                mediationInterstitialAdCallback?.onAdFailedToShow(3, "Ad display error for placement ${placement.name}: $error")
            },
            onAdImpression = {
                mediationInterstitialAdCallback?.reportAdImpression()
            },
            onAdStarted = {
                mediationInterstitialAdCallback?.onAdOpened()
            }
        )
    }

    override fun loadInterstitialAd(mediationAdConfiguration: MediationInterstitialAdConfiguration, mediationAdLoadCallback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>) {
        val context = mediationAdConfiguration.context
        if (isInvalidContext(context)) {
            mediationAdLoadCallback.onFailure(AdRequest.ERROR_CODE_NO_FILL, "Context is invalid")
            return
        }
        val serverParameters = mediationAdConfiguration.serverParameters
        val parametersFromBundle = getParametersFromBundle(serverParameters)
        if (parametersFromBundle == null) {
            mediationAdLoadCallback.onFailure(AdRequest.ERROR_CODE_NO_FILL, "Server parameters are null")
            return
        }

        val distributorId = getDistributorId(parametersFromBundle)
        if (distributorId == null) {
            val error = "Distributor is invalid, initialization failed"
            Log.e(TAG, error)
            mediationAdLoadCallback.onFailure(AdRequest.ERROR_CODE_NO_FILL, error)
            return
        }

        // Stored only after all three checks pass, so a rejected request leaves the previous
        // placement name and context in place.
        contextWeakReference = WeakReference(context)
        placementName = getPlacementName(parametersFromBundle, "Interstitial")

        // isUnderAgeKid is true only for TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE; an unspecified or
        // false tag both give false.
        DraraTixInitController.initializeSDKWithDistributorId(
            appContext = context,
            distributorId = distributorId,
            isUnderAgeKid = mediationAdConfiguration.taggedForChildDirectedTreatment() == TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE,
            onSuccess = {
                initializationSuccessful(mediationAdLoadCallback)
            },
            onFailure = {
                onAdNotAvailable(interstitialPlacement, mediationAdLoadCallback)
            }
        )
    }

    override fun showAd(context: Context) {
        // The context parameter is ignored; only the context captured at load time decides whether
        // showing can proceed.
        val weakContext = contextWeakReference?.get()
        if (weakContext == null) {
            Log.w(TAG, "A valid Context is required to show DraraTix.")
            // A missing context is reported as a closed ad, not as a show failure.
            mediationInterstitialAdCallback?.onAdClosed()
            return
        }

        // Checked again at show time because the ad may no longer be available after loading, for
        // example once it has expired.
        if (interstitialPlacement.isAdAvailable) {
            showAd()
        } else {
            Log.w(TAG, "No ad available when requesting to show a interstitial ad.")
            mediationInterstitialAdCallback?.onAdClosed()
        }
    }
}
