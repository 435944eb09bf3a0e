/*
 * Exercises AdPlaybackViewModel under Robolectric together with the objects it drives:
 * VideoPlayer, DebouncedJob timers, FullscreenBehaviour, the tracker group and the prepare
 * lambdas. viewModel() wires a model to a prepared MediaPlayer for PATH and to an AdSession whose
 * every AdEvent points at a URL on a local HTTP server, reached through a tracker running on
 * Dispatchers.IO. Analytic events collect in events, playback events in shown and server request
 * paths in hits. Timers run on the shared StandardTestDispatcher, so advanceTimeBy inside runTest
 * moves them, while tracker requests are real and are waited for by sleeping.
 */
package io.tormera.sdk

import android.app.Activity
import android.media.MediaPlayer
import android.os.Looper
import android.view.SurfaceView
import com.sun.net.httpserver.HttpServer
import io.tormera.sdk.internal.monitor.AppStateMonitor.AppState
import io.tormera.sdk.internal.monitor.AppStateMonitor.State.Visibility
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AdPlaybackViewModelTest {
    private val events = mutableListOf<AnalyticEventMeta>()
    private val shown = mutableListOf<PlaybackEvent>()
    /**
     * The server's pool threads add to this list while the test thread reads it, so it is a
     * concurrent list.
     */
    private val hits = CopyOnWriteArrayList<String>()
    /**
     * Holds every /slow request until the test counts down, so a tracker job can be observed while
     * it is still running.
     */
    private val gate = CountDownLatch(1)
    /**
     * Binding to port 0 lets the system pick a free port, and url() reads that port back from
     * server.address.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/slow") gate.await()
            hits.add(exchange.requestURI.path)
            // A length of -1 sends the 204 status with no response body.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }
    private val dispatcher = StandardTestDispatcher()

    @Before
    fun media() = ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(PATH), ShadowMediaPlayer.MediaInfo(8_000, 0))

    /** Runs what the test left on the main looper, such as Compose's snapshot notifications, before Robolectric drops it. */
    @After
    fun stop() {
        server.stop(0)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    private fun url(path: String) = "http://${server.address.hostString}:${server.address.port}/$path"

    private fun activity() = Robolectric.buildActivity(Activity::class.java).setup().get()

    private fun viewModel(
        prompt: PromptConfig? = null,
        blocking: Boolean = false,
        config: SdkConfig = SdkConfig(startMutedValue = true),
    ): Pair<AdPlaybackViewModel, MediaPlayer> {
        // The same test dispatcher serves both dispatcher parameters, so coroutines the model
        // starts run only when runTest advances or idles it.
        val vm = AdPlaybackViewModel(dispatcher, dispatcher)
        val mediaPlayer = MediaPlayer().apply { setDataSource(PATH); prepare() }
        val source = object : AdEventSource {
            override fun trackEvent(event: AnalyticEventMeta) { events += event }
        }
        // Each AdEvent maps to a URL named after itself; for example, VIDEO_END arrives at the
        // server as the path /VIDEO_END.
        val ad = AdSession("ad", null, AdEvent.values().associateWith { listOf(url(it.name)) })
        val tracker = AdEventTracker(TrackerGroup(listOf(UrlTracker()), Logger("t"), Dispatchers.IO), CoroutineScope(Dispatchers.IO))
        val communication = AdCommunication(
            ad, AdSettings(ConfigProvider(config), blocking, claimEnabled = true), AdTracker(AdAnalytics(source), tracker),
            ProductQueue(), object : ShowListener {
                override fun onShowPlaybackEvent(event: PlaybackEvent) { shown += event }
            },
        )
        vm.adId = "ad"
        vm.communication = communication
        vm.adPlayer = VideoPlayer(mediaPlayer, vm, dispatcher).apply { ready.complete() }
        vm.fullscreenBehaviour = FullscreenBehaviour(activity(), communication, AdType.REWARDED, prompt, AdClickOpener(null), 3_000)
        // The 5000 ms skip timer enables skipping when it fires, and the skip test advances just
        // past that point.
        vm.skipEnabledTimer = DebouncedJob(5_000, dispatcher, dispatcher) { vm.isSkipEnabled.value = true }
        vm.monitorToken = BillingCallbacks.ResultCallback {}
        return vm to mediaPlayer
    }

    /**
     * The shadow keeps the left volume from the last setVolume in a field that is read by
     * reflection; 0 means muted.
     */
    private fun volume(mediaPlayer: MediaPlayer) = ReflectionHelpers.getField<Float>(shadowOf(mediaPlayer), "leftVolume")

    /**
     * Visibility follows the status, and source lets a test mark the change as coming from the app
     * rather than from the SDK.
     */
    private fun appState(status: AppState.Status, source: AdSourceType = AdSourceType.SDK) = AppStateEvent(
        AppState(status, AppState.Reason.OTHER, if (status == AppState.Status.FOREGROUND) Visibility.FOREGROUND else Visibility.BACKGROUND),
        AppStateEvent.Transition(true),
        source,
    )

    @Test
    fun playbackStartsMutedFiresQuartilesOnceInOrderAndFinishesOnce() = runTest(dispatcher) {
        val (vm, mediaPlayer) = viewModel()
        // toggleMute before onStart does not take effect: with startMutedValue true, the volume is
        // still 0 after onStart.
        vm.toggleMute()
        vm.onStart()
        assertEquals(0f, volume(mediaPlayer))
        vm.toggleMute()
        assertEquals(1f, volume(mediaPlayer))
        val (unmuted, unmutedPlayer) = viewModel(config = SdkConfig())
        unmuted.onStart()
        // With the default config, the first toggle gives 0 and the second gives 1, so that
        // playback began unmuted.
        assertEquals(listOf(0f, 1f), List(2) { unmuted.toggleMute(); volume(unmutedPlayer) })
        // progress jumps to the end at once: one quartile a call
        listOf(0f, 7.9f, 7.9f, 7.9f, 7.9f, 7.9f).forEach { vm.onProgress(it, 8f) }
        assertEquals(PlaybackEvent.values().toList(), shown)
        assertEquals(8f, vm.duration.value)
        vm.onFinish()
        // The second onFinish adds nothing: the event names end with a single show_complete, and
        // only one VIDEO_END request is counted.
        vm.onFinish()
        val names = listOf("playback_start", "playback_first_quartile", "playback_midpoint", "playback_third_quartile", "show_complete")
        assertEquals(names, events.map { it.name })
        assertEquals(listOf("ad"), events.last().stringListPayload["event_object_ids"])
        // Polls for up to about five seconds for the tracker's VIDEO_END request, then waits 200
        // ms more so that a duplicate would have time to arrive before the count.
        for (i in 0..50) if ("/VIDEO_END" !in hits) Thread.sleep(100)
        Thread.sleep(200)
        assertEquals(1, hits.count { it == "/VIDEO_END" })
    }

    @Test
    fun skipWaitsForTheTimerAsksWhenPromptedAndBypassesAfter30Seconds() = runTest(dispatcher) {
        val (prompted, mediaPlayer) = viewModel(PromptConfig(playback = true, dismiss = false))
        val activity = activity()
        prompted.onStart()
        mediaPlayer.start()
        // This request comes before the 5000 ms timer fires, so playback continues; after 5002 ms
        // the prompt config makes the next request pause playback, with no event sent and no
        // finish.
        prompted.onSkipRequested(activity)
        assertTrue(mediaPlayer.isPlaying)
        advanceTimeBy(5_002)
        prompted.onSkipRequested(activity)
        assertFalse(mediaPlayer.isPlaying)
        assertTrue(events.isEmpty() && !activity.isFinishing)

        // Without a prompt, an enabled skip tracks show_aborted with reason Skipped and finishes
        // the activity.
        val (plain) = viewModel()
        plain.isSkipEnabled.value = true
        plain.onSkipRequested(activity)
        assertEquals(AnalyticEventMeta("show_aborted", mapOf("reason" to "Skipped"), mapOf("event_object_ids" to listOf("ad"))), events.single())
        assertTrue(activity.isFinishing)

        val (watched) = viewModel(PromptConfig(playback = true, dismiss = false))
        val other = activity()
        watched.isSkipEnabled.value = true
        // With 30000 ms counted on the timer, the skip goes past the prompt and finishes the
        // activity, and no second event is tracked.
        watched.skipEnabledTimer.elapsedMillis = 30_000
        watched.onSkipRequested(other)
        assertTrue(other.isFinishing)
        assertEquals(1, events.size)
    }

    @Test
    fun skipTimerAddsUpEveryPlayedStretch() = runTest(dispatcher) {
        var done = false
        val timer = DebouncedJob(1_000, dispatcher, dispatcher) { done = true }
        // Each start/cancel pair adds its wall time of roughly 60 ms, so two pairs count at least
        // 120 ms while the action stays pending.
        repeat(2) {
            timer.start()
            Thread.sleep(60)
            timer.cancel()
        }
        assertTrue(timer.elapsedMillis in 120L..1_000L)
        timer.start()
        // Advancing by the remaining time plus 2 ms fires the action; for example, with 130 ms
        // already counted, the test advances 872 ms of virtual time.
        advanceTimeBy(1_002 - timer.elapsedMillis)
        assertTrue(done)
    }

    @Test
    fun ctaTimerDefaultsToOneSecondInBackgroundAndFiveInForeground() = runTest(dispatcher) {
        // Without a foreground event the CTA timer fires after 1000 ms, and after one it takes
        // 5000 ms; each case is still unfinished at the exact delay and done 2 ms later.
        for ((foreground, millis) in listOf(false to 1_000L, true to 5_000L)) {
            val (vm) = viewModel(config = SdkConfig())
            vm.hasStarted = true
            if (foreground) vm.onAppStateChanged(appState(AppState.Status.FOREGROUND))
            vm.onFinish()
            advanceTimeBy(millis)
            assertFalse(vm.isSkipTimerDone.value)
            advanceTimeBy(2)
            assertTrue(vm.isSkipTimerDone.value)
        }
    }

    @Test
    fun appStatePausesResumesAndBlocksAnAppSourcedReturn() = runTest(dispatcher) {
        val (vm, mediaPlayer) = viewModel(blocking = true)
        // Before hasStarted is set, a foreground change does not start playback.
        vm.onAppStateChanged(appState(AppState.Status.FOREGROUND))
        assertFalse("not started yet", mediaPlayer.isPlaying)
        vm.hasStarted = true
        vm.onAppStateChanged(appState(AppState.Status.FOREGROUND))
        assertTrue(mediaPlayer.isPlaying)
        vm.onAppStateChanged(appState(AppState.Status.BACKGROUND))
        assertFalse(mediaPlayer.isPlaying)
        // With blocking on, a foreground return sourced from the app keeps playback paused, and
        // even a later SDK-sourced return does not resume it.
        vm.onAppStateChanged(appState(AppState.Status.FOREGROUND, AdSourceType.APP))
        assertFalse("blocked", mediaPlayer.isPlaying)
        vm.onAppStateChanged(appState(AppState.Status.FOREGROUND))
        assertFalse("still blocked", mediaPlayer.isPlaying)
    }

    @Test
    fun preparePlaysOnTheSurfaceAndAFailedPrepareIsAMediaPlayerError() {
        val (vm) = viewModel()
        val mediaPlayer = MediaPlayer().apply { setDataSource(PATH) }
        val player = VideoPlayer(mediaPlayer, vm)
        vm.adPlayer = player
        val view = SurfaceView(activity())
        // Setting the display before prepare leaves view unset; MediaPrepareJob then prepares,
        // starts muted, attaches the view and emits START.
        CoroutineScope(Dispatchers.Main).launch { SetDisplayLambda(player, view.holder, view)() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("attached once prepared", null, player.view)
        CoroutineScope(Dispatchers.Main).launch { MediaPrepareJob(player, view)() }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(player.isPrepared && mediaPlayer.isPlaying && player.view === view)
        assertEquals(0f, volume(mediaPlayer))
        assertEquals(listOf(PlaybackEvent.START), shown)
        player.release()

        val broken = MediaPlayer()
        // EMULATE makes the shadow act like a real player when a call comes in a wrong state, and
        // broken has no data source, so its prepare fails and the model reports
        // MEDIA_PLAYER_ERROR.
        shadowOf(broken).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        CoroutineScope(Dispatchers.Main).launch { MediaPrepareJob(VideoPlayer(broken, vm), view)() }
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(ShowError.Type.MEDIA_PLAYER_ERROR, vm.errorEvents.value?.type)
    }

    @Test
    fun trackerGroupWaitsForEveryTrackersJob() = runBlocking {
        val group = TrackerGroup(listOf(UrlTracker(), UrlTracker()), Logger("t"), Dispatchers.IO)
        // Two trackers each request fast and slow, and the blank URL produces no request, so the
        // sorted hits hold each path twice.
        val job = group.trackEvents(Events("ad", AdEvent.IMPRESSION, listOf(url("fast"), url("slow"), " ")))
        Thread.sleep(500)
        // After 500 ms the job is still open because gate holds both /slow requests; the group
        // completes only after every tracker's job has finished.
        assertFalse(job.isCompleted)
        gate.countDown()
        job.join()
        assertEquals(listOf("/fast", "/fast", "/slow", "/slow"), hits.sorted())
        assertEquals(emptyMap<String, List<String>>(), AnalyticEventMeta.ClaimRewardEvents.claimClick(ClickAction.CLAIM, emptyList()).stringListPayload)
    }

    private companion object {
        const val PATH = "/data/ads/ad.mp4"
    }
}
