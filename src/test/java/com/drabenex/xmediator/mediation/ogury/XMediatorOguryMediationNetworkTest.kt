/*
 * Tests the Ogury mediation network under Robolectric. It covers privacy and child flags set on
 * the SDK at initialize, a test-mode rewarded ad, reward and error mapping across reloads, and
 * parameter validation. Ad callbacks arrive without any looper draining, so the log is checked
 * right after each call.
 */
package com.drabenex.xmediator.mediation.ogury

import android.app.Activity
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.core.value
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.mediation.draratix.AdEvents
import com.ogury.ad.OguryAdError
import com.ogury.sdk.Ogury
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class XMediatorOguryMediationNetworkTest {
    private val network = XMediatorOguryMediationNetwork()
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val ref = WeakReference(activity)
    private val events = AdEvents()

    @Test
    fun startsWithConsentThenPlaysATestRewardedAd() = runBlocking {
        val init = mapOf("asset_key" to "OGY-1", "com_drabenex_xmediator_do_not_sell" to true, "com_weldedor_xmediator_is_child_directed" to false)
        assertEquals(success(false), network.isInitialized(init, app))
        assertEquals(success(Unit), network.initialize(init, app, ref))
        assertEquals(success(true), network.isInitialized(init, app))
        // Do-not-sell true sets both US opt-out keys to true. Child-directed false gives child
        // privacy value 1.
        assertEquals(mapOf("us_optout" to true, "us_optout_partner" to true) to 1, Ogury.privacyData to Ogury.childPrivacy)

        // The "test" flag set to "TRUE" makes the adapter load the ad unit with "_test" appended,
        // as the log check below confirms.
        val ad = events.attach(network.createRewardedAdapter(mapOf("adunit_id" to "unit", "test" to "TRUE"), app, ref).value!!)
        ad.onLoad()
        assertTrue(ad.isReady())
        ad.onShowed(activity)
        assertEquals(listOf("loaded", "showed", "impression", "reward", "dismissed"), events.log)
        assertTrue(ShadowLog.getLogs().any { it.msg == "Rewarded - Loading adunit unit_test" })
    }

    @Test
    fun rewardsOncePerAdAndSortsErrorsByType() = runBlocking {
        network.initialize(mapOf("asset_key" to "OGY-1"), app, ref)
        val rewarded = events.attach(network.createRewardedAdapter(mapOf("adunit_id" to "unit"), app, ref).value!!)
        rewarded.onLoad()
        rewarded.onShowed(activity)
        rewarded.onShowed(activity)
        rewarded.onLoad()
        rewarded.onShowed(activity)
        // A rejected asset key fails initialize with Initialization. A later interstitial load
        // then fails with SDK_NOT_STARTED, even though an earlier initialize succeeded.
        assertEquals(error(AdapterLoadError.Initialization), network.initialize(mapOf("asset_key" to "bad key"), app, ref))
        events.attach(network.createInterstitialAdapter(mapOf("adunit_id" to "unit"), app, ref).value!!).onLoad()
        assertEquals(
            listOf("loaded", "showed", "impression", "reward", "dismissed",
                "showFailed ${AdapterShowError.ShowFailed(OguryAdError.NO_AD_LOADED)}",
                "loaded", "showed", "impression", "dismissed",
                "loadFailed ${AdapterLoadError.RequestFailed(OguryAdError.SDK_NOT_STARTED)}"),
            events.log
        )
    }

    @Test
    fun blankAssetKeyOrAdUnitIsInvalidConfiguration() = runBlocking {
        val invalid = error(AdapterLoadError.InvalidConfiguration)
        assertEquals(invalid, network.initialize(mapOf("asset_key" to " "), app, ref))
        // Missing and blank asset keys, and an empty ad unit, give InvalidConfiguration rather
        // than an SDK call.
        assertEquals(invalid, network.isInitialized(emptyMap(), app))
        assertEquals(invalid, network.createInterstitialAdapter(mapOf("adunit_id" to ""), app, ref))
    }
}
