/*
 * Runs the whole SDK graph under Robolectric: each test builds SdkComponents with an unconfined
 * dispatcher, stores ads through its database and registers MediaPlayer shadow data for their
 * asset paths. It then asks the ad manager to show them. A show that is allowed starts AdActivity.
 * The test reads the recorded intent, builds the activity itself and advances the main looper so
 * playback runs. The checks cover listener events, error callbacks, view-model state and what the
 * SDK records once the screen is destroyed. The order matters: media info and stored ads must
 * exist before the show is requested.
 */
package io.tormera.sdk

import android.app.AlertDialog
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import io.tormera.sdk.open.ads.AdActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SdkComponentsTest {
    /**
     * An empty compose rule launches no activity of its own; it only lets the test query Compose
     * nodes of the AdActivity instances built below.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Polls get until it returns non-null or five seconds pass, and returns null on timeout.
     * Callers either use !! or compare the result with an expected list, so a timeout ends as a
     * test failure.
     */
    private fun <T> await(get: () -> T?): T? {
        val deadline = System.currentTimeMillis() + 5000
        // The first try runs before any idling, so a value that is already there is returned at
        // once.
        var value = get()
        while (value == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            // Tasks posted to the main looper run only when it is idled here, so callbacks and
            // activity starts the SDK posts would otherwise never arrive.
            shadowOf(Looper.getMainLooper()).idle()
            value = get()
        }
        return value
    }

    @Test
    fun storedAdIsLoadedShownSyncedAndRemovedThroughTheJoinedParts() = runBlocking {
        // With Dispatchers.Unconfined, SDK coroutines start on the calling thread and run there
        // until their first suspension.
        val sdk = SdkComponents(app, Dispatchers.Unconfined)
        val events = mutableListOf<String>()
        val errors = mutableListOf<ShowError.Type>()
        sdk.adManager.addListener(object : AdListener {
            override fun onEvent(event: AnalyticEventMeta) { events += event.name }
        })
        // Registers a 4000 ms clip with no preparation delay, so the shadow player can prepare and
        // play this path.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/ads/a.mp4"), ShadowMediaPlayer.MediaInfo(4_000, 0))
        sdk.database.advertisingDao.insert(storableAd("a", "/ads/a.mp4"))
        assertEquals(listOf(AdItem("a")), sdk.adManager.loadAds())

        // "ghost" is not stored, so the error callback receives NO_AD_AVAILABLE. The callback may
        // come through the looper, hence the await.
        sdk.adManager.showAd(AdPlacement("end"), AdConfig(AdType.REWARDED, "ghost", AdMarkup("")), null, { errors += it.type }, null)
        assertEquals(listOf(ShowError.Type.NO_AD_AVAILABLE), await { errors.takeIf { it.isNotEmpty() } })
        sdk.adManager.showAd(AdPlacement("end"), AdConfig(AdType.REWARDED, "a", AdMarkup("")), null, { errors += it.type }, null)
        // The allowed show only records a start intent; the test launches the activity from that
        // intent itself.
        val intent = await { shadowOf(app).nextStartedActivity }!!
        val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup()
        // 500 ms of looper time lets the player prepare and start, which produces the
        // playback_start event.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertTrue(events.toString(), "playback_start" in events)
        rule.onNodeWithText("Install").assertExists()
        // Tearing the screen down is what makes the SDK report ad a to appSheet and queue its
        // product, as the next two asserts check.
        screen.pause().stop().destroy()
        assertEquals(listOf("a"), await { sdk.appSheet.reported.map { it.id }.takeIf { it.isNotEmpty() } })
        assertEquals(listOf("a"), sdk.productQueue.pendingProducts())

        sdk.adManager.removeAdsById(listOf("a"))
        assertEquals(emptyList<AdItem>(), sdk.adManager.loadAds())
        // Only the ghost request failed; the stored ad a produced no error.
        assertEquals(1, errors.size)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * Waits for the next start intent, builds and sets up AdActivity with it, then idles 500 ms so
     * playback can begin.
     */
    private fun openScreen() = Robolectric.buildActivity(AdActivity::class.java, await { shadowOf(app).nextStartedActivity }).setup()
        .also { idle() }

    @Test
    fun placementShowPlaysItsSessionsAdAndLaterFailuresReachEveryListener() = runBlocking {
        val sdk = SdkComponents(app, Dispatchers.Unconfined)
        val heard = mutableListOf<String>()
        sdk.adManager.addListener(object : AdListener {
            override fun onShowError(placement: AdPlacement, error: ShowError) { heard += "${placement.name}:${error.type}" }
        })
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/ads/b.mp4"), ShadowMediaPlayer.MediaInfo(4_000, 0))
        // Setting this path as the data source throws the IOException, so ad c can never play.
        ShadowMediaPlayer.addException(DataSource.toDataSource("/ads/c.mp4"), IOException("missing"))
        // With EMULATE, calls made on a player in the wrong state report through its error
        // listener as on a device, instead of being ignored or asserting.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        // Ad a has no asset path. Only b and c have media registered.
        sdk.database.advertisingDao.insert(storableAd("a"), storableAd("b", "/ads/b.mp4"), storableAd("c", "/ads/c.mp4"))

        // The session names ad b, and the assert below shows the screen received b, not one of the
        // other stored ads.
        sdk.adManager.showAdWithPlacement(AdPlacement("daily"), null, AdSession("b", AdSession.AppInfo("n", "p", "1")), "r", null, null, null)
        openScreen().pause().stop().destroy()
        assertEquals("b", AdActivity.show!!.ad.id)
        // Without an error callback, the NO_AD_AVAILABLE failure still reaches every registered
        // listener.
        sdk.adManager.showAd(AdPlacement("end"), AdConfig(AdType.REWARDED, "ghost", AdMarkup("")), null, null, null)
        sdk.adManager.showAd(AdPlacement("end"), AdConfig(AdType.REWARDED, "c", AdMarkup("")), null, null, null)
        // Ad c fails to load its media, so the screen is already finishing right after setup.
        assertTrue(openScreen().get().isFinishing)
        // Both failures reach the listener in request order, each tagged with its placement name.
        assertEquals(listOf("end:NO_AD_AVAILABLE", "end:MEDIA_PLAYER_ERROR"), heard)
    }

    @Test
    @Suppress("DEPRECATION")
    fun screenTakesTheShowsOptionsConfirmsSkipClosesTheEndScreenOnBackAndDropsLaterEvents() = runBlocking {
        val sdk = SdkComponents(app, Dispatchers.Unconfined)
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/ads/a.mp4"), ShadowMediaPlayer.MediaInfo(4_000, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        // Prompts for both playback and dismiss make the first back press pause the video and ask
        // before skipping, as the steps below show.
        val prompted = StorableAdConfig(1.5, SkipConfig(5, 0), PromptConfig(playback = true, dismiss = true), true)
        sdk.database.advertisingDao.insert(storableAd("a", "/ads/a.mp4").copy(config = prompted))
        // claimEnabled set here shows up in the view model's settings (checked below), while
        // blocking stays off.
        sdk.adManager.showAd(AdPlacement("end"), AdConfig(AdType.REWARDED, "a", AdMarkup("")), AdOptions(claimEnabled = true), null, null)
        val screen = openScreen()
        // A ViewModelProvider scoped to the activity returns the same view model instance the
        // screen uses.
        val vm = ViewModelProvider(screen.get())[AdPlaybackViewModel::class.java]
        val player = (vm.adPlayer as VideoPlayer).mediaPlayer!!
        assertTrue(vm.communication.settings.isClaimEnabled() && !vm.communication.settings.isBlockingEnabled())

        // The first back press pauses the player and opens the confirmation dialog instead of
        // leaving.
        screen.get().onBackPressed()
        assertFalse(player.isPlaying)
        // Confirming the skip moves playback to the end screen, and the activity stays open.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(PlaybackState.ENDSCREEN, vm.playbackState.value)
        assertFalse(screen.get().isFinishing)
        // On the end screen, back closes the activity.
        screen.get().onBackPressed()
        assertTrue(screen.get().isFinishing)
        // app-state events still queued when the screen goes are dropped with its view model
        val crashes = mutableListOf<Throwable>()
        // Collects any exception that reaches this thread's uncaught handler during teardown, so
        // the final assert can list it.
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> crashes += e }
        screen.pause().stop().destroy()
        idle()
        // Clears the handler so later tests run with the thread's default handling.
        Thread.currentThread().uncaughtExceptionHandler = null
        // Destroying the screen released the player, which puts its shadow in the END state.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertEquals(emptyList<Throwable>(), crashes)
    }
}
