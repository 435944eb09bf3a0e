/*
 * Bridges one Ogury interstitial to the mediation interstitial contract. onLoad builds a fresh ad
 * for the chosen ad unit, attaches the shared listener object and starts loading. That listener
 * then routes Ogury callbacks to the inherited loadListener or showListener. isReady and onShowed
 * act on whichever ad the interstitial field holds. onDestroy detaches the listener and drops the
 * ad, after which isReady is false and onShowed does nothing.
 */
package com.drabenex.xmediator.mediation.ogury

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.ogury.utils.ogury
import com.ogury.ad.OguryAdError
import com.ogury.ad.OguryInterstitialAd
import com.ogury.ad.OguryInterstitialAdListener

internal class OguryInterstitialAdapter(
    private val loadParams: OguryLoadParams,
    private val applicationContext: Context,
) : InterstitialAdapter() {

    private var interstitial: OguryInterstitialAd? = null

    private val interstitialListener = object : OguryInterstitialAdListener {
        override fun onAdClicked(interstitialAd: OguryInterstitialAd) {
            XMediatorLogger.debug(Category.ogury) { "Interstitial - onAdClicked" }
            showListener?.onClicked()
        }

        override fun onAdClosed(interstitialAd: OguryInterstitialAd) {
            XMediatorLogger.debug(Category.ogury) { "Interstitial - onAdClosed" }
            showListener?.onDismissed()
        }

        override fun onAdError(interstitialAd: OguryInterstitialAd, error: OguryAdError) {
            // Errors are split by type: load errors fail the load, show errors fail the show, and
            // any other type is ignored.
            when (error.type) {
                OguryAdError.Type.LOAD_ERROR -> {
                    XMediatorLogger.info(Category.ogury) { "Interstitial - load onAdError: ${error.code} - ${error.message}" }
                    loadListener?.onFailedToLoad(AdapterLoadError.RequestFailed(error.code))
                }
                OguryAdError.Type.SHOW_ERROR -> {
                    XMediatorLogger.warning(Category.ogury) { "Interstitial - show onAdError: ${error.code} - ${error.message}" }
                    showListener?.onFailedToShow(AdapterShowError.ShowFailed(error.code))
                }
                else -> Unit
            }
        }

        // One impression callback reports both that the ad showed and that the network counted an
        // impression.
        override fun onAdImpression(interstitialAd: OguryInterstitialAd) {
            XMediatorLogger.info(Category.ogury) { "Interstitial - onAdImpression" }
            showListener?.onShowed()
            showListener?.onNetworkImpression()
        }

        override fun onAdLoaded(interstitialAd: OguryInterstitialAd) {
            XMediatorLogger.info(Category.ogury) { "Interstitial - onAdLoaded" }
            loadListener?.onLoaded()
        }
    }

    // In test mode the ad unit's "_test" variant is requested
    private fun adunitId(): String {
        val baseAdunitId = loadParams.adunitId
        // For example, ad unit "abc" with test set to true becomes "abc_test".
        return if (loadParams.test) {
            baseAdunitId + "_test"
        } else {
            baseAdunitId
        }
    }

    override fun isReady(): Boolean {
        // The field is null until onLoad runs and again after onDestroy, so in both cases the
        // adapter reports not ready.
        return interstitial?.isLoaded() ?: false
    }

    override fun onDestroy() {
        interstitial?.setListener(null)
        interstitial = null
    }

    override fun onLoad() {
        val adunit = adunitId()
        XMediatorLogger.debug(Category.ogury) { "Interstitial - Loading adunit $adunit" }

        OguryInterstitialAd(applicationContext, adunit).also {
            // The listener is attached before load() so that callbacks fired by loading reach it.
            // The new ad also replaces any previous one held in the field.
            it.setListener(interstitialListener)
            interstitial = it
            it.load()
        }
    }
    
    override fun onShowed(activity: Activity) {
        interstitial?.show()
    }
}
