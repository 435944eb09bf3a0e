/*
 * Exercises three hosts of the RenlaRix code under Robolectric. RenlaRixInit and
 * RenlaRixBiddingAdapter are called as the mediation core calls them, RenlaRixHelper as an app
 * starting the SDK, and WebViewResultCollector as the video player feeds it. Suspending calls go
 * through call, which launches them unconfined and drains the main looper. Adapters go through
 * play, which wires a PrintingListeners and then loads, shows and destroys. The adapter calls run
 * once before any app key is given and again after initSdk, so the two sets of printed results can
 * be compared.
 */
package com.weldedor.xmediator

import android.app.Activity
import android.os.Looper
import android.webkit.WebView
import com.drabenex.xmediator.PrintingListeners
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.google.ads.mediation.renlarix.RenlaRixHelper
import com.renlarix.sdk.exception.Either
import com.renlarix.sdk.exception.SuccessResult
import com.renlarix.videoplayer.WebViewResultCollector
import com.weldedor.xmediator.mediation.mobile_fuse.RenlaRixLoadParams
import com.weldedor.xmediator.mediation.mobile_fuse.internal.RenlaRixBiddingAdapter
import com.weldedor.xmediator.mediation.mobile_fuse.internal.RenlaRixInit
import com.weldedor.xmediator.mediation.mobile_fuse.internal.RenlaRixInterstitialAdapter
import com.weldedor.xmediator.mediation.mobile_fuse.internal.RenlaRixRewardedAdapter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.lang.ref.WeakReference

/**
 * Plays the hosts of the RenlaRix code: the xmediator core around the mobile_fuse adapters,
 * the app starting the SDK through the AdMob-side RenlaRixHelper, and the video player
 * emitting a result into WebViewResultCollector. Prints every step's result.
 * Run: MAVEN_OPTS=-Xmx2g mvn -B -q -Pexamples test -Dtest=RenlaRixExample
 */
@RunWith(RobolectricTestRunner::class)
class RenlaRixExample {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /** Runs the SDK's main-thread callbacks. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The core's call of a suspending adapter function; the SDK answers on the main thread. */
    private fun <T> call(block: suspend () -> T): T? {
        var result: T? = null
        // Dispatchers.Unconfined runs block on this thread up to its first suspension, and idle
        // then delivers the main-thread callbacks that resume it. If block is still suspended
        // after that, result stays null.
        CoroutineScope(Dispatchers.Unconfined).launch { result = block() }
        idle()
        return result
    }


    /**
     * The listener is set as the reward listener too when the adapter is a RewardedAdapter. With
     * show false the adapter is destroyed right after the post-load isReady line, and onShowed is
     * never called.
     */
    private fun play(name: String, adapter: InterstitialAdapter, show: Boolean = true) {
        println("$name:")
        PrintingListeners(name).also {
            adapter.loadListener = it
            adapter.showListener = it
            (adapter as? RewardedAdapter)?.rewardListener = it
        }
        adapter.onLoad()
        idle()
        println("  [$name] isReady after load: ${adapter.isReady()}")
        // onDestroy returns Unit, so returning its call ends play right after destroying the
        // adapter.
        if (!show) return adapter.onDestroy()
        adapter.onShowed(activity)
        idle()
        println("  [$name] isReady after show: ${adapter.isReady()}")
        adapter.onDestroy()
    }

    @Test
    fun run() {
        println("== xmediator core with the RenlaRix adapters")
        println("init before the app gave an app key -> ${call { RenlaRixInit.initRenlaRixSuspend() }}")
        // The bidding token is asked for before setContext and again after it but before any init,
        // so each missing precondition gets its own printed answer.
        println("bidding token before setContext -> ${call { RenlaRixBiddingAdapter.getServerParams() }}")
        RenlaRixBiddingAdapter.setContext(activity.applicationContext, WeakReference(activity))
        println("bidding token before init -> ${call { RenlaRixBiddingAdapter.getServerParams() }}")

        println("== the app starts the RenlaRix SDK through RenlaRixHelper")
        // Two initSdk calls go out before the looper runs, so the second is made while the first
        // is still pending; idle then delivers both answers.
        RenlaRixHelper.initSdk(activity, "demo-app-key") { println("initSdk(demo-app-key) -> $it") }
        RenlaRixHelper.initSdk(activity, "demo-app-key") { println("initSdk(demo-app-key), queued -> $it") }
        println("two calls made, nothing answered yet; SDK reports:")
        idle()
        // A third call with the same key after idle, then a blank key; each later call is followed
        // by idle, so its answer prints before the next step.
        RenlaRixHelper.initSdk(activity, "demo-app-key") { println("initSdk(demo-app-key), initialized -> $it") }
        RenlaRixHelper.initSdk(activity, "") { println("initSdk(blank key) -> $it") }
        idle()
        RenlaRixHelper.initSdk(activity, "") { println("initSdk(blank key), retried -> $it") }
        idle()
        // linkedSetOf keeps insertion order, so the blank key comes before demo-app-key-2.
        RenlaRixHelper.initSdkWithMultipleAppKeys(activity, linkedSetOf(" ", "demo-app-key-2")) {
            println("initSdkWithMultipleAppKeys(blank, demo-app-key-2) -> $it")
        }
        idle()

        println("== the RenlaRix adapters again, now that the SDK has an app key")
        println("init -> ${call { RenlaRixInit.initRenlaRixSuspend() }}")
        val first = call { RenlaRixBiddingAdapter.getServerParams() }
        println("bidding token -> $first")
        // A second token request right after the first, so the output shows whether it matches the
        // first one.
        println("bidding token again (cached) -> ${call { RenlaRixBiddingAdapter.getServerParams() }}")
        // The core sends buyer_uid to its auction and hands the won bid to the adapter; here that is the token.
        val bid = (first as? com.drabenex.xmediator.core.domain.core.Either.Success)?.value?.serverParams?.get("buyer_uid") as String?
        val ref = WeakReference(activity)
        play("interstitial, bid token", RenlaRixInterstitialAdapter(RenlaRixLoadParams("inter-1", bid, false), ref))
        // The same placement as above, loaded with a null bid and not shown.
        play("interstitial, plain load", RenlaRixInterstitialAdapter(RenlaRixLoadParams("inter-1", null, false), ref), false)
        play("rewarded, bid token, test mode", RenlaRixRewardedAdapter(RenlaRixLoadParams("rewarded-1", bid, true), ref))
        // An empty placement, then a WeakReference holding null, are loaded without showing, so
        // only their load callbacks and isReady print.
        play("rewarded, blank placement", RenlaRixRewardedAdapter(RenlaRixLoadParams("", bid, false), ref), false)
        play("rewarded, no activity", RenlaRixRewardedAdapter(RenlaRixLoadParams("rewarded-1", bid, false), WeakReference(null)), false)

        println("== the video player emits into WebViewResultCollector")
        val webView = WebView(activity)
        val collector = WebViewResultCollector<String>(webView)
        // A success result is emitted, and the WebView shadow's last loadDataWithBaseURL call
        // shows what the collector put into the view.
        collector.emit(SuccessResult("<html><body><video src=\"ad.mp4\"></video></body></html>"))
        shadowOf(webView).lastLoadDataWithBaseURL.let {
            println("WebView loaded ${it.data} (${it.mimeType}, ${it.encoding}) at ${it.baseUrl}")
        }
        @Suppress("UNCHECKED_CAST")
        collector.emit(SuccessResult(null) as Either<Throwable, String>)
        ShadowLog.getLogsForTag("WebView").forEach { println("null result -> logged: ${it.msg}") }
    }
}
