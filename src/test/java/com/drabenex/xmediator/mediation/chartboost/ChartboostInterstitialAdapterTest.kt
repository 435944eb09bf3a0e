/*
 * Checks the Chartboost interstitial adapter under Robolectric, with its load and show callbacks
 * going into one ordered AdEvents log. Callbacks reach the listeners through the main looper, so
 * each call is followed by idle() before the log is read.
 */
package com.drabenex.xmediator.mediation.chartboost

import android.app.Activity
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.ads.Interstitial
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError.RequestFailed
import com.drabenex.xmediator.mediation.chartboost.entities.ChartboostLoadParams
import com.drabenex.xmediator.mediation.moloco.AdEvents
import com.drabenex.xmediator.mediation.moloco.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChartboostInterstitialAdapterTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = AdEvents()

    /**
     * Both listeners point at the shared log, so a single list holds the whole sequence for one
     * adapter.
     */
    private fun adapter(location: String) =
        ChartboostInterstitialAdapter(ChartboostLoadParams(location, Mediation("xmediator", "1", "1")))
            .also { it.loadListener = events; it.showListener = events }

    @Test
    fun cachesShowsAndReportsEvents() {
        val adapter = adapter("Default")
        // A show before any load adds nothing, which is why the expected list starts with
        // "loaded".
        adapter.onShowed(activity); idle()
        adapter.onLoad(); idle()
        assertTrue(adapter.isReady())
        adapter.onShowed(activity); idle()
        val ad = Interstitial.onScreen!!
        // The click after close is not reported, so the log ends at "dismissed".
        ad.click(); ad.close(); ad.click()
        assertEquals(listOf("loaded", "showed", "impression", "clicked", "dismissed"), events.log)
        assertFalse(adapter.isReady())
    }

    @Test
    fun loadErrorAndDestroy() {
        adapter(" ").onLoad()
        // onDestroy comes right after onLoad, yet the queued "loaded" still arrives on idle. The
        // destroyed adapter is then not ready, and a later show leaves the log at two entries.
        val destroyed = adapter("Default").apply { onLoad(); onDestroy() }
        idle()
        assertEquals(listOf(RequestFailed(message = "INVALID_LOCATION"), "loaded"), events.log)
        assertFalse(destroyed.isReady())
        destroyed.onShowed(activity); idle()
        assertEquals(2, events.log.size)
    }
}
