/*
 * Acts as the Mobile Ads SDK around DraraTixCustomEvent, DraraTixCustomEventBanner and
 * DraraTixCustomEventInterstitial under Robolectric. The test prints the adapter versions and
 * initializes it. Then, for a real and an empty distributorId, it loads a banner and an
 * interstitial using server parameters built by serverParameters. Each load gets a Load object
 * that stores the ad on success and hands back an Events object, so the adapter's later ad
 * callbacks print with the ad kind. Only ads that reached onSuccess are attached or shown.
 */
package com.draratix.android

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Plays the Mobile Ads SDK around the DraraTix custom events, printing every callback they make. */
@RunWith(RobolectricTestRunner::class)
class AdMobExample {
    /**
     * One activity, built and set up once, serves as context for every configuration and as the
     * host for the banner and the interstitial.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** The ad callbacks the Mobile Ads SDK hands the adapter once an ad loaded. */
    private class Events(private val kind: String) : MediationBannerAdCallback, MediationInterstitialAdCallback {
        override fun onAdOpened() = println("  $kind onAdOpened")
        override fun reportAdImpression() = println("  $kind reportAdImpression")
        override fun reportAdClicked() = println("  $kind reportAdClicked")
        override fun onAdLeftApplication() = println("  $kind onAdLeftApplication")
        override fun onAdClosed() = println("  $kind onAdClosed")
        // Both interfaces declare onAdFailedToShow with this shape, so one override serves banner
        // and interstitial alike.
        override fun onAdFailedToShow(errorCode: Int, message: String) =
            println("  $kind onAdFailedToShow: $errorCode, $message")
    }

    /** The load callback the Mobile Ads SDK hands the adapter. */
    private class Load<A, C>(private val kind: String, private val events: C) : MediationAdLoadCallback<A, C> {
        /**
         * Stays null until onSuccess runs, which is how the test tells a loaded ad from a failed
         * one.
         */
        var ad: A? = null
        /**
         * The ad is stored before the callbacks object is returned. A failed load leaves ad null,
         * so the attach or show step after it is skipped.
         */
        override fun onSuccess(mediationAd: A): C = events.also { ad = mediationAd; println("  $kind loaded") }
        override fun onFailure(errorCode: Int, message: String) = println("  $kind load failed: $errorCode, $message")
    }

    /**
     * Packs both values into one JSON string under the key "parameter"; with the empty
     * distributorId the JSON carries an empty string for it.
     */
    private fun serverParameters(distributorId: String, placement: String) = Bundle().apply {
        putString("parameter", """{"distributorId": "$distributorId", "placementName": "$placement"}""")
    }

    @Test
    fun run() {
        val adapter = DraraTixCustomEvent()
        println("SDK version ${adapter.getSDKVersionInfo()}, adapter version ${adapter.getVersionInfo()}")
        // The callback only prints on success, and the adapter gets a list with one empty
        // MediationConfiguration.
        adapter.initialize(activity, object : InitializationCompleteCallback {
            override fun onInitializationSucceeded() = println("adapter initialized")
        }, listOf(MediationConfiguration()))

        // Two passes with the same placements, one with a real distributorId and one with an empty
        // one, so the printed callbacks of the two can be compared.
        for (distributorId in listOf("dist-1", "")) {
            println("distributor id '$distributorId':")
            val banner = Load<MediationBannerAd?, MediationBannerAdCallback?>("banner", Events("banner"))
            DraraTixCustomEventBanner().loadBannerAd(
                MediationBannerAdConfiguration(
                    activity, serverParameters(distributorId, "home_banner"),
                    TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED, AdSize(320, 50)
                ),
                banner
            )
            // With no ad or a null view nothing is attached. A view is added as the content view,
            // then removed from its parent, so the next pass starts with it detached.
            banner.ad?.getView()?.let { view: View ->
                println("  banner view: ${view.javaClass.simpleName}; attaching")
                activity.setContentView(view)
                println("  detaching")
                (view.parent as ViewGroup).removeView(view)
            }

            val interstitial =
                Load<MediationInterstitialAd, MediationInterstitialAdCallback>("interstitial", Events("interstitial"))
            DraraTixCustomEventInterstitial().loadInterstitialAd(
                MediationInterstitialAdConfiguration(
                    activity, serverParameters(distributorId, "level_end"), TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
                ),
                interstitial
            )
            // Shown only when onSuccess stored an ad.
            interstitial.ad?.let {
                println("  showing interstitial")
                it.showAd(activity)
            }
        }
    }
}
