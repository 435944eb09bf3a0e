/*
 * Drives XMediatorDraraTixMediationNetwork and XMediatorOguryMediationNetwork under Robolectric
 * the way the mediation core would, and prints what each step returns. A network is first set up
 * through start, which prints isInitialized on both sides of initialize. Its create methods then
 * return Either values that playBanner or playFullscreen unwrap, wire to a PrintingListeners, and
 * run through load, show and destroy in that order; a failed creation is printed and skipped. One
 * activity and its WeakReference are built per test instance and shared by every adapter. The run
 * ends by printing how PangleInitParams and PangleLoadParams parse good, blank and missing inputs.
 */
package com.drabenex.xmediator

import android.app.Activity
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.mediation.draratix.XMediatorDraraTixMediationNetwork
import com.drabenex.xmediator.mediation.ogury.XMediatorOguryMediationNetwork
import com.drabenex.xmediator.mediation.pangle.entities.PangleInitParams
import com.drabenex.xmediator.mediation.pangle.entities.PangleLoadParams
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.ref.WeakReference

/**
 * Plays the xmediator core for the DraraTix, Ogury and Pangle adapters: starts each network, asks
 * for its adapters, sets the listeners, loads, shows, destroys and prints what the listeners got.
 * Run: MAVEN_OPTS=-Xmx2g mvn -B -q -Pexamples test -Dtest=XMediatorDraraTixExample
 */
@RunWith(RobolectricTestRunner::class)
class XMediatorDraraTixExample {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /**
     * Adapters only get this weak reference, while the activity field keeps the strong one, so the
     * reference stays filled for the whole run.
     */
    private val ref = WeakReference(activity)


    /**
     * Listeners are set before onLoad so the load callbacks reach the printer. With rewarded true
     * the adapter is cast to RewardedAdapter, which throws ClassCastException if it is not one.
     */
    private fun playFullscreen(name: String, created: Either<AdapterLoadError, InterstitialAdapter>, rewarded: Boolean = false) {
        println("create $name adapter -> $created")
        // A Failure has already been printed on the line above, so play ends here without touching
        // any adapter.
        val adapter = (created as? Either.Success)?.value ?: return
        PrintingListeners(name).also {
            adapter.loadListener = it
            adapter.showListener = it
            if (rewarded) (adapter as RewardedAdapter).rewardListener = it
        }
        adapter.onLoad()
        println("  [$name] isReady after load: ${adapter.isReady()}")
        // isReady is printed on both sides of onShowed, so the output tells whether showing
        // changes the adapter's ready state.
        adapter.onShowed(activity)
        println("  [$name] isReady after show: ${adapter.isReady()}")
        adapter.onDestroy()
    }

    private fun playBanner(name: String, created: Either<AdapterLoadError, BannerAdapter>) {
        println("create $name adapter -> $created")
        val adapter = (created as? Either.Success)?.value ?: return
        PrintingListeners(name).also {
            adapter.loadListener = it
            adapter.showListener = it
        }
        adapter.load()
        // The view is attached to the activity before the click, so performClick runs on a view in
        // a hierarchy; a null view skips the click through the safe call.
        activity.setContentView(adapter.view)
        adapter.view?.performClick()
        adapter.destroy()
    }

    /**
     * Called twice per network in the run, so the second call's before line shows whether the
     * first initialize left the network initialized.
     */
    private suspend fun start(name: String, network: MediationNetwork, params: Map<String, Any?>) {
        println("$name isInitialized before -> ${network.isInitialized(params, app)}")
        println("$name initialize $params -> ${network.initialize(params, app, ref)}")
        println("$name isInitialized after -> ${network.isInitialized(params, app)}")
    }

    @Test
    fun run() = runBlocking {
        println("== DraraTix")
        val draraTix = XMediatorDraraTixMediationNetwork()
        // The first start passes a blank distributor_id and the second a real one with a consent
        // flag, so the same network object answers bad input first and good input after.
        start("DraraTix", draraTix, mapOf("distributor_id" to " "))
        start("DraraTix", draraTix, mapOf("distributor_id" to "distributor-1", "com_drabenex_xmediator_has_user_consent" to true))
        playBanner("DraraTix banner", draraTix.createBannerAdapter(BannerSize.Phone, mapOf("placement_id" to "banner-1"), app, ref))
        playFullscreen("DraraTix interstitial", draraTix.createInterstitialAdapter(mapOf("placement_id" to "inter-1"), app, ref))
        playFullscreen("DraraTix rewarded", draraTix.createRewardedAdapter(mapOf("placement_id" to "rewarded-1"), app, ref), rewarded = true)
        // An empty placement_id shows what createRewardedAdapter returns for a blank placement; a
        // Failure makes playFullscreen stop after printing it.
        playFullscreen("DraraTix blank placement", draraTix.createRewardedAdapter(mapOf("placement_id" to ""), app, ref))
        // holder and second use the same placement "shared"; the casts on the following lines
        // throw if either creation failed. holder loads first, then second, then an adapter with
        // the avoid-in-use flag plays.
        val holder = draraTix.createRewardedAdapter(mapOf("placement_id" to "shared"), app, ref)
        (holder as Either.Success).value.apply { loadListener = PrintingListeners("DraraTix holder") }.onLoad()
        val second = draraTix.createRewardedAdapter(mapOf("placement_id" to "shared"), app, ref)
        (second as Either.Success).value.apply { loadListener = PrintingListeners("DraraTix same placement") }.onLoad()
        playFullscreen("DraraTix avoid in use", draraTix.createRewardedAdapter(mapOf("placement_id" to "shared", "adapter_draratix_avoid_in_use" to true), app, ref), rewarded = true)
        // holder is destroyed before second loads again, so the output compares loads of the
        // shared placement while the first adapter exists and after it is gone.
        holder.value.onDestroy()
        second.value.onLoad()

        println("== Ogury")
        val ogury = XMediatorOguryMediationNetwork()
        // Ogury is also started with a blank asset_key first and a real one second, on one network
        // object.
        start("Ogury", ogury, mapOf("asset_key" to ""))
        start("Ogury", ogury, mapOf("asset_key" to "OGY-1", "com_drabenex_xmediator_do_not_sell" to false))
        playFullscreen("Ogury interstitial", ogury.createInterstitialAdapter(mapOf("adunit_id" to "inter-unit"), app, ref))
        // The test flag is passed as the string "true", not a Boolean, and goes in with the ad
        // unit params.
        playFullscreen("Ogury rewarded (test)", ogury.createRewardedAdapter(mapOf("adunit_id" to "rewarded-unit", "test" to "true"), app, ref), rewarded = true)
        playFullscreen("Ogury blank ad unit", ogury.createRewardedAdapter(mapOf("adunit_id" to " "), app, ref))

        println("== Pangle params")
        // Each createFrom result is printed as returned, for a full map, a blank app_id, a
        // placement_id and an empty map.
        println("init ok -> ${PangleInitParams.createFrom(mapOf("app_id" to "app-1", "test" to "true", "com_drabenex_xmediator_has_user_consent" to false))}")
        println("init blank app_id -> ${PangleInitParams.createFrom(mapOf("app_id" to ""))}")
        println("load ok -> ${PangleLoadParams.createFrom(mapOf("placement_id" to "slot-1"))}")
        println("load missing placement_id -> ${PangleLoadParams.createFrom(emptyMap())}")
    }
}
