/*
 * Runs XMediatorMolocoMediationNetwork through the calls the mediation core makes, then
 * ChartboostInterstitialAdapter and the APS helper functions, under Robolectric. Each Either
 * result passes through orPrint, which prints it and yields the value or null; the !! after it
 * stops the run where later steps need that value. The Moloco part initializes without and with
 * app_key, reads the bidder's server params, and feeds the buyer_uid back as a bid_response to
 * every banner size and both fullscreen adapters. Work posted to the main looper is drained with
 * idle after each load and show, before results are read.
 */
package com.drabenex.xmediator

import android.app.Activity
import android.content.res.Configuration
import android.os.Looper
import android.view.View
import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Interstitial
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.mediation.aps.utils.AdCache
import com.drabenex.xmediator.mediation.aps.utils.getBannerSize
import com.drabenex.xmediator.mediation.aps.utils.getInterstitialSize
import com.drabenex.xmediator.mediation.aps.utils.getVideoSize
import com.drabenex.xmediator.mediation.aps.utils.setConsentConfiguration
import com.drabenex.xmediator.mediation.aps.utils.toExtras
import com.drabenex.xmediator.mediation.chartboost.ChartboostInterstitialAdapter
import com.drabenex.xmediator.mediation.chartboost.entities.ChartboostLoadParams
import com.drabenex.xmediator.mediation.moloco.XMediatorMolocoMediationNetwork
import com.moloco.sdk.publisher.Banner
import com.moloco.sdk.publisher.FullscreenAd
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.lang.ref.WeakReference

/** Plays the xmediator core for the Moloco network, the Chartboost interstitial and the APS utilities. */
@RunWith(RobolectricTestRunner::class)
class XMediatorMolocoExample {


    /**
     * Runs every task queued on the main looper, so callbacks that a load or show posts there are
     * delivered before the next step reads state.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Prints the Either itself with the step label whatever its case, and only a Success yields a
     * value; a Failure gives null.
     */
    private fun <V> Either<AdapterLoadError, V>.orPrint(step: String): V? {
        println("$step -> $this")
        return (this as? Either.Success)?.value
    }

    @Test
    fun run() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val network = XMediatorMolocoMediationNetwork()
        val initParams = mapOf(
            "app_key" to "moloco-app-key", "bid_mediation_name" to "xmediator", "bid_mediation_version" to "1.0",
            "com_drabenex_xmediator_has_user_consent" to true, "com_drabenex_xmediator_do_not_sell" to false,
        )

        println("== Moloco")
        // `initParams - "app_key"` drops just that key, so this first initialize shows the answer
        // to a missing app key before the full map is used.
        network.initialize(initParams - "app_key", app, WeakReference(activity)).orPrint("initialize without app_key")
        val bidder = network.createInterstitialServerBidderAdapter().orPrint("createInterstitialServerBidderAdapter")!!
        // getServerParams is printed before and after initialize, so the output shows how the
        // bidder's answer depends on initialization.
        bidder.getServerParams().orPrint("getServerParams before initialize")
        network.initialize(initParams, app, WeakReference(activity)).orPrint("initialize")
        network.isInitialized(initParams, app).orPrint("isInitialized")
        // The !! fails the run if getServerParams returns a Failure. A missing buyer_uid gives
        // null here, which the string template below writes as the text null.
        val token = bidder.getServerParams().orPrint("getServerParams")!!.serverParams["buyer_uid"]
        // isInitialized runs with an extra child-directed flag, then one getServerParams, then
        // isInitialized with the plain map again, so only that read follows the flagged call;
        // neither isInitialized result is printed.
        network.isInitialized(initParams + ("com_weldedor_xmediator_is_child_directed" to true), app)
        bidder.getServerParams().orPrint("getServerParams for a child-directed user")
        network.isInitialized(initParams, app)
        // The auction is the server's part: its bid response carries the buyer_uid it got.
        val adParams = mapOf("placement_id" to "moloco-unit", "bid_response" to "{\"buyer_uid\":\"$token\"}")

        // Every BannerSize gets its own adapter, which is loaded, measured, attached, clicked,
        // replaced by an empty View and destroyed, so no banner is still attached when the next
        // one is built.
        for (size in BannerSize.values()) {
            val banner = network.createBannerAdapter(size, adParams, app, WeakReference(activity)).orPrint("createBannerAdapter $size")!!
            PrintingListeners("banner $size").let { banner.loadListener = it; banner.showListener = it }
            banner.load(); idle()
            // The cast throws if the view is null or not a Banner.
            println("  view: ${(banner.view as Banner).run { "${widthDp}x$heightDp dp" }}")
            activity.setContentView(banner.view)
            banner.view!!.performClick()
            // Swapping in an empty View detaches the banner from the activity before destroy is
            // called on it.
            activity.setContentView(View(activity))
            banner.destroy()
        }

        val interstitial = network.createInterstitialAdapter(adParams, app, WeakReference(activity)).orPrint("createInterstitialAdapter")!!
        PrintingListeners("interstitial").let { interstitial.loadListener = it; interstitial.showListener = it }
        interstitial.onLoad(); idle()
        println("  isReady: ${interstitial.isReady()}")
        // onShowed runs a second time after the on-screen ad was clicked and closed, so the output
        // shows what a second show of the same loaded ad does.
        interstitial.onShowed(activity); idle()
        // onScreen is null when no ad is up, and the safe call then skips click and close.
        FullscreenAd.onScreen?.run { click(); close() }
        interstitial.onShowed(activity); idle()
        interstitial.onDestroy()

        val rewarded = network.createRewardedAdapter(adParams, app, WeakReference(activity)).orPrint("createRewardedAdapter")!!
        PrintingListeners("rewarded").let { rewarded.loadListener = it; rewarded.showListener = it; rewarded.rewardListener = it }
        rewarded.onLoad(); idle()
        rewarded.onShowed(activity); idle()
        FullscreenAd.onScreen?.close()
        rewarded.onDestroy()

        // A WeakReference holding null gives this adapter no activity, so its load runs with the
        // activity already gone.
        val cleared = network.createRewardedAdapter(adParams, app, WeakReference(null)).orPrint("createRewardedAdapter, activity cleared")!!
        cleared.loadListener = PrintingListeners("rewarded, activity cleared")
        cleared.onLoad(); idle()
        // Only printed: a blank placement_id is expected to come back as a Failure, and nothing is
        // done with the adapter.
        network.createInterstitialAdapter(mapOf("placement_id" to ""), app, WeakReference(activity)).orPrint("createInterstitialAdapter with a blank placement")

        println("== Chartboost interstitial")
        // Locations "Default" and "" each build a fresh adapter with the same Mediation descriptor
        // and go through load, show, click, close and destroy.
        for (location in listOf("Default", "")) {
            val adapter = ChartboostInterstitialAdapter(ChartboostLoadParams(location, Mediation("xmediator", "1.0", "1.0")))
            PrintingListeners("chartboost '$location'").let { adapter.loadListener = it; adapter.showListener = it }
            adapter.onLoad(); idle()
            println("  isReady: ${adapter.isReady()}")
            adapter.onShowed(activity); idle()
            // Interstitial.onScreen is null when nothing is shown, and the safe call then skips
            // click and close.
            Interstitial.onScreen?.run { click(); close() }
            adapter.onDestroy()
        }

        println("== APS utilities")
        val slot = BidSlot("aps-slot")
        val response = DTBAdResponse("bid-7", "crid-7", mapOf("amznp" to listOf("display-hash")), mapOf("amznp" to "video-hash"))
        val cache = AdCache()
        cache.put(slot.bidID, response)
        // get, pull and get run left to right inside the template, so the last read shows what the
        // cache holds once pull has run.
        println("AdCache get: ${cache.get(slot.bidID)?.bidId}, pull: ${cache.pull(slot.bidID)?.bidId}, get after pull: ${cache.get(slot.bidID)}")
        // Formats any DTBAdSize as runtime class, width by height and slot UUID for the size lines
        // below.
        val size: (DTBAdSize) -> String = { "${it.javaClass.simpleName} ${it.width}x${it.height} ${it.slotUUID}" }
        println("banner size: ${size(getBannerSize(BannerSize.Phone, slot))}")
        println("interstitial size: ${size(getInterstitialSize(slot))}")
        // The label comes from the current configuration's orientation; setQualifiers("land") then
        // changes the configuration, so the next getVideoSize call runs in landscape.
        println("video size, ${app.resources.configuration.orientation.let { if (it == Configuration.ORIENTATION_PORTRAIT) "portrait" else "landscape" }}: ${size(getVideoSize(app, slot))}")
        RuntimeEnvironment.setQualifiers("land")
        println("video size, landscape: ${size(getVideoSize(app, slot))}")
        // true, false and null each get a fresh Mrec size, so one setting's pubSettings cannot
        // carry over into the next.
        for (dns in listOf(true, false, null)) {
            val adSize = getBannerSize(BannerSize.Mrec, slot).apply { setConsentConfiguration(ConsentConfiguration(dns)) }
            println("doNotSell $dns -> pub settings ${adSize.pubSettings}")
        }
        // The same response and bid id are turned into extras for both bid types, so the two lines
        // differ only by BidType.
        println("extras MRAID: ${response.toExtras(slot.bidID, BidType.MRAID)}")
        println("extras VIDEO: ${response.toExtras(slot.bidID, BidType.VIDEO)}")
    }
}
