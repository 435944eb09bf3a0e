/*
 * Tests the Moloco mediation network under Robolectric. It covers privacy settings applied from
 * each call's params, a rewarded ad played through the SDK's on-screen FullscreenAd, bid token
 * handling for server bidding, banner size mapping and load errors. Adapters report to AdEvents,
 * and idle() drains the main looper before logs are compared.
 */
package com.drabenex.xmediator.mediation.moloco

import android.app.Activity
import android.view.View
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.RequestFailed
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError.ShowFailed
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.FullscreenAd
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class XMediatorMolocoMediationNetworkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val initParams = mapOf("app_key" to "app-1", "bid_mediation_name" to "xmediator", "bid_mediation_version" to "1")
    private val adParams = mapOf("placement_id" to "unit-1", "bid_response" to "bid-1")
    private val network = XMediatorMolocoMediationNetwork()

    /**
     * Casts to Success, so an error result throws ClassCastException and fails the test at that
     * point.
     */
    private fun <V> Either<*, V>.get() = (this as Either.Success).value

    @Test
    fun initializesWithConsentAndPlaysRewardedAd() = runBlocking {
        val consent = mapOf("com_drabenex_xmediator_has_user_consent" to true, "com_drabenex_xmediator_do_not_sell" to false)
        assertEquals(success(Unit), network.initialize(initParams + consent, app, WeakReference(activity)))
        // Consent true and do-not-sell false map to the first and third privacy fields, leaving
        // the middle one null.
        assertEquals(MolocoPrivacy.PrivacySettings(true, null, false), MolocoPrivacy.privacySettings)
        assertEquals(success(true), network.isInitialized(initParams, app))
        // isInitialized without consent keys resets all three privacy fields to null, so privacy
        // comes from each call's params, not from the last initialize.
        assertEquals(MolocoPrivacy.PrivacySettings(null, null, null), MolocoPrivacy.privacySettings)

        val rewarded = network.createRewardedAdapter(adParams, app, WeakReference(activity)).get()
        val events = AdEvents().also { rewarded.loadListener = it; rewarded.showListener = it; rewarded.rewardListener = it }
        rewarded.onLoad(); idle()
        assertTrue(rewarded.isReady())
        rewarded.onShowed(activity); idle()
        // The on-screen ad is clicked and closed, producing "clicked" and "dismissed" after
        // "reward". No impression entry is expected for this rewarded flow.
        FullscreenAd.onScreen!!.run { click(); close() }
        // Showing again after dismissal gives ShowFailed(1, "AD_SHOW_ERROR_NOT_LOADED"), and the
        // adapter is no longer ready.
        rewarded.onShowed(activity); idle()
        assertEquals(listOf("loaded", "showed", "reward", "clicked", "dismissed", ShowFailed(1, "AD_SHOW_ERROR_NOT_LOADED")), events.log)
        assertFalse(rewarded.isReady())
    }

    @Test
    fun bidTokenGoesAsBuyerUidOrFailsWithItsCode() = runBlocking {
        // The bidder is created before any initialize. A failed initialize with empty params makes
        // its token request fail with MISSING_ACTIVITY.
        val bidder = network.createInterstitialServerBidderAdapter().get()
        assertEquals(error(AdapterLoadError.Initialization), network.initialize(emptyMap(), app, WeakReference(activity)))
        assertEquals(error(RequestFailed(message = "MISSING_ACTIVITY")), bidder.getServerParams())

        network.initialize(initParams, app, WeakReference(activity))
        assertTrue((bidder.getServerParams().get().serverParams["buyer_uid"] as String).isNotBlank())
        // A child-directed flag passed to isInitialized is expected to make the next token request
        // fail with code -200, EMPTY_TOKEN.
        network.isInitialized(initParams + ("com_weldedor_xmediator_is_child_directed" to true), app)
        assertEquals(error(RequestFailed(-200, "EMPTY_TOKEN", "Bid token is empty")), bidder.getServerParams())
        // Re-initializing with a blank mediation name is expected to give code -300,
        // UNKNOWN_ERROR, on the next token request.
        network.initialize(initParams + ("bid_mediation_name" to ""), app, WeakReference(activity))
        assertEquals(error(RequestFailed(-300, "UNKNOWN_ERROR", "Moloco didn't return specific error")), bidder.getServerParams())
    }

    @Test
    fun bannerSizeChoiceAndLoadErrors() = runBlocking {
        network.initialize(initParams, app, WeakReference(activity))
        // Each size is loaded, attached and clicked. It is then detached by swapping in a plain
        // View, which is expected to report "dismissed". Phone, Tablet and Mrec map to 320x50,
        // 728x90 and 300x250 dp.
        val sizes = listOf(BannerSize.Phone, BannerSize.Tablet, BannerSize.Mrec).map { size ->
            val banner = network.createBannerAdapter(size, adParams, app, WeakReference(activity)).get()
            val events = AdEvents().also { banner.loadListener = it; banner.showListener = it }
            banner.load(); idle()
            activity.setContentView(banner.view)
            banner.view!!.performClick()
            activity.setContentView(View(activity))
            assertEquals(listOf("loaded", "clicked", "dismissed"), events.log)
            (banner.view as Banner).run { widthDp to heightDp }
        }
        assertEquals(listOf(320 to 50, 728 to 90, 300 to 250), sizes)

        val events = AdEvents()
        // A cleared activity reference fails banner and interstitial loads with MISSING_ACTIVITY.
        // A missing bid_response fails with code 0, AD_LOAD_FAILED.
        network.createBannerAdapter(BannerSize.Phone, adParams, app, WeakReference(null)).get().run { loadListener = events; load() }
        network.createInterstitialAdapter(adParams, app, WeakReference(null)).get().run { loadListener = events; onLoad() }
        network.createInterstitialAdapter(adParams - "bid_response", app, WeakReference(activity)).get().run { loadListener = events; onLoad() }
        // A single idle delivers all three failures in call order, since each was queued on the
        // main looper.
        idle()
        val missingActivity = RequestFailed(message = "MISSING_ACTIVITY")
        assertEquals(listOf(missingActivity, missingActivity, RequestFailed(0, "AD_LOAD_FAILED", "No bid response to render")), events.log)
        assertEquals(error(AdapterLoadError.InvalidConfiguration), network.createInterstitialAdapter(mapOf("placement_id" to " "), app, WeakReference(activity)))
    }
}
