/*
 * Drives the RenlaRix mediation adapters under Robolectric: SDK init, bidding-token generation,
 * and rewarded and interstitial load and show. Through the listen helper, each test records
 * adapter callbacks as strings in events and compares the whole list in order. SDK work finishes
 * on the main looper, so every step is followed by idle(). sdkInit re-initialises the SDK with a
 * chosen app key, which lets a test switch between failing and succeeding results.
 */
package com.weldedor.xmediator.mediation.mobile_fuse.internal

import android.app.Activity
import android.os.Looper
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterLoadInfo
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError
import com.drabenex.xmediator.core.domain.rewarded.RewardListener
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.SdkInitListener
import com.weldedor.xmediator.mediation.mobile_fuse.RenlaRixLoadParams
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

@RunWith(RobolectricTestRunner::class)
class RenlaRixAdaptersTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Starts the suspend call on an Unconfined coroutine, so it runs on the test thread until its
     * first suspension, then idles the main looper so it can complete; the result stays null if
     * the call has still not finished by then.
     */
    private fun <T> await(call: suspend () -> T): T? {
        var result: T? = null
        CoroutineScope(Dispatchers.Unconfined).launch { result = call() }
        idle()
        return result
    }

    private fun sdkInit(appKey: String) {
        RenlaRix.init(activity, appKey, object : SdkInitListener {
            override fun onInitSuccess() {}
            override fun onInitError() {}
        })
        idle()
    }

    /**
     * Each load reports only whether its extras carry reported_ecpm, so a successful load appears
     * as "loaded true". A show failure is recorded by its ShowFailed code.
     */
    private fun <A : InterstitialAdapter> A.listen(): A = apply {
        loadListener = object : LoadableListener {
            override fun onLoaded(info: AdapterLoadInfo) { events += "loaded ${info.extras["reported_ecpm"] != null}" }
            override fun onFailedToLoad(error: AdapterLoadError) { events += "$error" }
        }
        showListener = object : AdapterShowListener {
            override fun onShowed() { events += "showed" }
            override fun onFailedToShow(error: AdapterShowError) { events += "show failed ${(error as AdapterShowError.ShowFailed).code}" }
            override fun onClicked() { events += "clicked" }
            override fun onNetworkImpression() { events += "impression" }
            override fun onDismissed() { events += "dismissed" }
        }
    }

    @Test
    fun initReportsTheSdkResult() {
        // Per the assertion, a blank app key makes init report AdapterLoadError.Initialization,
        // and re-initialising with a non-blank key then gives Success(Unit).
        sdkInit(" ")
        assertEquals(Either.Error(AdapterLoadError.Initialization), await { RenlaRixInit.initRenlaRixSuspend() })
        sdkInit("app-key")
        assertEquals(Either.Success(Unit), await { RenlaRixInit.initRenlaRixSuspend() })
    }

    @Test
    fun biddingTokenIsCachedOnceGenerated() {
        val missingContext = AdapterLoadError.RequestFailed(message = "MISSING_CONTEXT")
        // Before setContext there is no context, so the message is MISSING_CONTEXT; after
        // setContext, an SDK initialised with an empty key gives TOKEN_GENERATION_FAILED instead.
        assertEquals(Either.Error(missingContext), await { RenlaRixBiddingAdapter.getServerParams() })
        RenlaRixBiddingAdapter.setContext(activity.applicationContext, WeakReference(activity))
        sdkInit("")
        val failed = await { RenlaRixBiddingAdapter.getServerParams() } as Either.Error
        assertEquals("TOKEN_GENERATION_FAILED", (failed.error as AdapterLoadError.RequestFailed).message)
        sdkInit("app-key")
        val first = await { RenlaRixBiddingAdapter.getServerParams() } as Either.Success
        assertNotEquals(null, first.value.serverParams["buyer_uid"])
        // The second call returns a result equal to the first, so once a token exists, repeated
        // calls give back the same buyer_uid.
        assertEquals(first, await { RenlaRixBiddingAdapter.getServerParams() })
    }

    @Test
    fun rewardedLoadsFromBidTokenShowsOnceAndRewards() {
        val adapter = RenlaRixRewardedAdapter(RenlaRixLoadParams("rewarded-1", "token", false), WeakReference(activity)).listen()
        adapter.rewardListener = object : RewardListener { override fun onEarnReward() { events += "reward" } }
        adapter.onLoad()
        idle()
        assertTrue(adapter.isReady())
        adapter.onShowed(activity)
        idle()
        assertFalse(adapter.isReady())
        // A full show produces loaded, showed, reward and dismissed in that order and leaves the
        // adapter not ready.
        assertEquals(listOf("loaded true", "showed", "reward", "dismissed"), events)
        // Showing the consumed ad a second time reports ShowFailed with code 1.
        adapter.onShowed(activity)
        idle()
        assertEquals("show failed 1", events.last())
    }

    @Test
    fun interstitialLoadFailures() {
        // Each call builds a fresh adapter with the shared listeners, so all outcomes go into one
        // events list in call order.
        fun load(placementId: String, token: String?, activityRef: WeakReference<Activity>) {
            RenlaRixInterstitialAdapter(RenlaRixLoadParams(placementId, token, true), activityRef).listen().onLoad()
            idle()
        }
        load("interstitial-1", "token", WeakReference(activity))
        load("interstitial-1", null, WeakReference(activity))
        load(" ", "token", WeakReference(activity))
        load("interstitial-1", "token", WeakReference(null))
        // Four loads give four entries: a complete load succeeds, a null token gives MISSING_ECPM,
        // a blank placement gives AD_NOT_FILLED and an empty activity reference gives
        // MISSING_ACTIVITY.
        assertEquals(listOf("loaded true", "RequestFailed(code=null, message=MISSING_ECPM, details=null)",
            "RequestFailed(code=null, message=AD_NOT_FILLED, details=null)",
            "RequestFailed(code=null, message=MISSING_ACTIVITY, details=null)"), events)
    }
}
