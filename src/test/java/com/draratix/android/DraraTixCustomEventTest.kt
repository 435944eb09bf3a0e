/*
 * Tests the custom-event classes that connect the network SDK to Google Mobile Ads mediation. It
 * covers version reporting and initialization, banner and interstitial loading, forwarding SDK
 * events into Google's callbacks, ad expiry and no-fill failures. Each load gets a Load object
 * that stores the returned ad or the error code. The shared recorder collects every forwarded
 * callback in one ordered list.
 */
package com.draratix.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.view.ViewGroup
import com.draratix.android.sdk.banner.DraraTixBannerView
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.placement.Placement
import com.google.android.gms.ads.AdRequest.ERROR_CODE_NO_FILL
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
import com.google.android.gms.ads.RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import com.google.android.gms.ads.mediation.MediationBannerAd
import com.google.android.gms.ads.mediation.MediationBannerAdCallback
import com.google.android.gms.ads.mediation.MediationBannerAdConfiguration
import com.google.android.gms.ads.mediation.MediationInterstitialAd
import com.google.android.gms.ads.mediation.MediationInterstitialAdCallback
import com.google.android.gms.ads.mediation.MediationInterstitialAdConfiguration
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DraraTixCustomEventTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()

    /**
     * Implements both the banner and interstitial callbacks, so one list works for either ad type.
     */
    private val recorder = object : MediationBannerAdCallback, MediationInterstitialAdCallback {
        override fun onAdOpened() { events += "opened" }
        override fun reportAdImpression() { events += "impression" }
        override fun reportAdClicked() { events += "clicked" }
        override fun onAdLeftApplication() { events += "left" }
        override fun onAdClosed() { events += "closed" }
        override fun onAdFailedToShow(errorCode: Int, message: String) { events += "failedToShow $errorCode" }
    }

    /**
     * onSuccess hands the recorder back as the ad's callback, which routes the ad's later events
     * into the events list. onFailure keeps only the code, so tests check codes, not messages.
     */
    private inner class Load<A, C>(private val callback: C) : MediationAdLoadCallback<A, C> {
        var ad: A? = null
        var errorCode: Int? = null
        override fun onSuccess(mediationAd: A): C = callback.also { ad = mediationAd }
        override fun onFailure(errorCode: Int, message: String) { this.errorCode = errorCode }
    }

    /**
     * A null json leaves the "parameter" key out entirely, the case for a missing server
     * parameter.
     */
    private fun params(json: String?) = Bundle().apply { json?.let { putString("parameter", it) } }

    private fun params(distributorId: String, placement: String) =
        params("""{"distributorId": "$distributorId", "placementName": "$placement"}""")

    /**
     * Banners load with the child-directed tag unspecified and a 320x50 size. This is why the
     * age-restricted flag reads false after a banner load.
     */
    private fun loadBanner(
        serverParameters: Bundle = params("dist-1", "banner"),
        context: Context = activity,
        banner: DraraTixCustomEventBanner = DraraTixCustomEventBanner()
    ) = Load<MediationBannerAd?, MediationBannerAdCallback?>(recorder).also {
        banner.loadBannerAd(
            MediationBannerAdConfiguration(context, serverParameters, TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED, AdSize(320, 50)),
            it
        )
    }

    /**
     * Interstitials load with the child-directed tag set to true. This is why the SDK reports an
     * age-restricted user after an interstitial load.
     */
    private fun loadInterstitial(
        serverParameters: Bundle = params("dist-1", "inter"),
        context: Context = activity,
        interstitial: DraraTixCustomEventInterstitial = DraraTixCustomEventInterstitial()
    ) = Load<MediationInterstitialAd, MediationInterstitialAdCallback>(recorder).also {
        interstitial.loadInterstitialAd(
            MediationInterstitialAdConfiguration(context, serverParameters, TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE),
            it
        )
    }

    @Test
    fun customEventGivesVersionsAndInitializes() {
        val customEvent = DraraTixCustomEvent()
        var initialized = false
        customEvent.initialize(activity, object : InitializationCompleteCallback {
            override fun onInitializationSucceeded() { initialized = true }
        }, emptyList())
        // Reported versions: SDK 6.4.3 and custom event 0.0.550.
        assertEquals(VersionInfo(6, 4, 3), customEvent.getSDKVersionInfo())
        assertEquals(VersionInfo(0, 0, 550), customEvent.getVersionInfo())
        assertTrue(initialized)
    }

    @Test
    fun bannerForwardsEventsAndIsDestroyedWhenDetached() {
        // Attaching, clicking and removing the view gives opened, impression, clicked, left and
        // closed, and removal destroys the banner view.
        val view = loadBanner().ad!!.getView() as DraraTixBannerView
        assertFalse(DraraTix.isAgeRestrictedUser)
        activity.setContentView(view)
        view.performClick()
        (view.parent as ViewGroup).removeView(view)
        assertEquals(listOf("opened", "impression", "clicked", "left", "closed"), events)
        assertTrue(view.isDestroyed)
    }

    @Test
    fun bannerExpiresTenMinutesAfterLoadUnlessItsViewWasTaken() {
        val expiring = DraraTixCustomEventBanner()
        val late = loadBanner(banner = expiring).ad!!
        val takenView = loadBanner().ad!!.getView() as DraraTixBannerView
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofMinutes(10).minusMillis(1))
        assertTrue(expiring.attachJob!!.isActive)
        looper.idleFor(Duration.ofMillis(1))
        assertTrue((late.getView() as DraraTixBannerView).isDestroyed)
        assertFalse(takenView.isDestroyed)
    }

    @Test
    fun bannerFailsWithNoFill() {
        // An application context instead of an activity, a missing parameter, an empty or invalid
        // distributor id and an empty placement each fail with ERROR_CODE_NO_FILL and no ad.
        for (load in listOf(
            loadBanner(context = activity.applicationContext),
            loadBanner(params(null)),
            loadBanner(params("", "banner")),
            loadBanner(params("bad id!", "banner")),
            loadBanner(params("dist-1", ""))
        )) {
            assertEquals(ERROR_CODE_NO_FILL, load.errorCode)
            assertNull(load.ad)
        }
    }

    @Test
    fun interstitialShowsOnceThenClosesWhenNothingIsAvailable() {
        val ad = loadInterstitial().ad!!
        assertTrue(DraraTix.isAgeRestrictedUser)
        ad.showAd(activity)
        assertEquals(listOf("opened", "impression", "closed"), events)
        // A second showAd only reports "closed", with no second open or impression.
        ad.showAd(activity)
        assertEquals(listOf("opened", "impression", "closed", "closed"), events)
    }

    @Test
    fun interstitialReportsExpiryAndThenCloses() {
        val ad = loadInterstitial().ad!!
        // Waiting the placement's full lifetime makes show report failedToShow with code 3 and
        // then closed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Placement.AD_LIFETIME_MS))
        ad.showAd(activity)
        assertEquals(listOf("failedToShow 3", "closed"), events)
    }

    @Test
    fun interstitialFailsWithNoFill() {
        // No-fill cases for interstitials: an application context, a parameter that is not JSON,
        // and an empty or invalid distributor id.
        for (load in listOf(
            loadInterstitial(context = RuntimeEnvironment.getApplication()),
            loadInterstitial(params("not json")),
            loadInterstitial(params("", "inter")),
            loadInterstitial(params("bad id!", "inter"))
        )) {
            assertEquals(ERROR_CODE_NO_FILL, load.errorCode)
            assertNull(load.ad)
        }
    }
}
