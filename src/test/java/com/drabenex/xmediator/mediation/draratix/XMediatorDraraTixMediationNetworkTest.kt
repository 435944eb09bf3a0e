/*
 * Runs the network entry point end to end under Robolectric. It covers initialize and
 * isInitialized, consent mapping onto the SDK's global state, a rewarded and a banner flow,
 * placement sharing and parameter validation. Every adapter created in a test writes to the same
 * AdEvents, so one expected list covers all of them in call order.
 */
package com.drabenex.xmediator.mediation.draratix

import android.app.Activity
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.core.value
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.core.DraraTix
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class XMediatorDraraTixMediationNetworkTest {
    private val network = XMediatorDraraTixMediationNetwork()
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val ref = WeakReference(activity)
    /**
     * The consent flag true is expected to become CONSENT_GIVEN on the SDK once initialize runs.
     */
    private val init = mapOf("distributor_id" to "distributor-1", "com_drabenex_xmediator_has_user_consent" to true)
    private val events = AdEvents()

    /**
     * value!! throws if the network refuses the params, so a bad map fails the test at creation
     * rather than at load.
     */
    private fun fullscreen(params: Map<String, Any?>) =
        runBlocking { events.attach(network.createRewardedAdapter(params, app, ref).value!!) }

    @Test
    fun initializesThenLoadsAndShowsRewardedAndBanner() = runBlocking {
        // isInitialized reports false until initialize has run with the same params.
        assertEquals(success(false), network.isInitialized(init, app))
        assertEquals(success(Unit), network.initialize(init, app, ref))
        assertEquals(success(true), network.isInitialized(init, app))
        assertEquals(ConsentStatus.CONSENT_GIVEN, DraraTix.consentStatus)

        val rewarded = fullscreen(mapOf("placement_id" to "rewarded-1"))
        rewarded.onLoad()
        assertTrue(rewarded.isReady())
        rewarded.onShowed(activity)
        // A second show after the first was dismissed gives showFailed with NO_AD_AVAILABLE, not a
        // second full sequence.
        rewarded.onShowed(activity)
        rewarded.onDestroy()
        val banner = events.attach(network.createBannerAdapter(BannerSize.Mrec, mapOf("placement_id" to "banner-1"), app, ref).value!!)
        banner.load()
        // Attaching the banner's view follows load and precedes destroy. The expected banner
        // entries are loaded, then showed and impression, then dismissed.
        activity.setContentView(banner.view)
        banner.destroy()
        assertEquals(
            listOf("loaded", "showed", "impression", "reward", "dismissed", "showFailed ${AdapterShowError.ShowFailed(details = "NO_AD_AVAILABLE")}",
                "loaded", "showed", "impression", "dismissed"),
            events.log
        )
    }

    @Test
    fun placementInUseFailsWithAlreadyLoadedUntilDestroyedUnlessAvoidInUse() = runBlocking {
        network.initialize(init, app, ref)
        val first = fullscreen(mapOf("placement_id" to "shared"))
        val second = fullscreen(mapOf("placement_id" to "shared"))
        first.onLoad()
        second.onLoad()
        fullscreen(mapOf("placement_id" to "shared", "adapter_draratix_avoid_in_use" to null)).onLoad()
        first.onDestroy()
        second.onLoad()
        assertEquals(listOf("loaded", "loadFailed ${AdapterLoadError.RequestFailed(details = "ALREADY_LOADED")}", "loaded", "loaded"), events.log)
    }

    @Test
    fun invalidIdsGiveInvalidConfigurationAndARejectedDistributorFailsInit() = runBlocking {
        // Blank, non-string, empty and missing ids all give InvalidConfiguration. A well-formed id
        // the SDK rejects ("bad id") gives Initialization instead.
        val invalid = error(AdapterLoadError.InvalidConfiguration)
        assertEquals(invalid, network.initialize(mapOf("distributor_id" to " "), app, ref))
        assertEquals(invalid, network.isInitialized(mapOf("distributor_id" to 42), app))
        assertEquals(invalid, network.createInterstitialAdapter(mapOf("placement_id" to ""), app, ref))
        assertEquals(invalid, network.createBannerAdapter(BannerSize.Phone, emptyMap(), app, ref))
        assertEquals(error(AdapterLoadError.Initialization), network.initialize(mapOf("distributor_id" to "bad id"), app, ref))
    }

    @Test
    fun consentIsReappliedFromEachLoadsParams() = runBlocking {
        network.createInterstitialAdapter(
            mapOf("placement_id" to "c", "com_drabenex_xmediator_has_user_consent" to false, "com_weldedor_xmediator_is_child_directed" to true),
            app, ref
        )
        assertEquals(ConsentStatus.CONSENT_DECLINED to true, DraraTix.consentStatus to DraraTix.isAgeRestrictedUser)
        network.createInterstitialAdapter(mapOf("placement_id" to "c"), app, ref)
        assertEquals(ConsentStatus.CONSENT_STATUS_UNKNOWN to true, DraraTix.consentStatus to DraraTix.isAgeRestrictedUser)
    }
}
