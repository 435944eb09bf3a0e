package io.tormera.sdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaPlayer
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.sun.net.httpserver.HttpServer
import io.tormera.sdk.open.ads.LoadingStateWebViewClient
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the Tormera SDK's ad screen around its playback classes (T1, T3, T4) and CTA panel (T2),
 * printing every step's result. A loopback HTTP server plays the ad server's tracking endpoint.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TormeraPlaybackExample {
    /** The SDK's own ad screen (its class lies in io.tormera.sdk, so app state events name the SDK). */
    class AdScreen : ComponentActivity()

    private val hits = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            hits.add(exchange.requestURI.path)
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }
    /** The SDK's parts; the analytic events of its ad tracking reach the AdManager's listeners. */
    private val sdk = SdkComponents(RuntimeEnvironment.getApplication()).apply {
        configProvider.current = SdkConfig(startMutedValue = true, foregroundCtaDelay = 2, backgroundCtaDelay = 1)
        adManager.addListener(object : AdListener {
            override fun onEvent(event: AnalyticEventMeta) = println("  analytics: ${event.name} ${event.payload} ${event.stringListPayload}")
        })
    }
    private val monitor = sdk.appStateMonitor
    private val config = sdk.configProvider
    private val productQueue = sdk.productQueue
    private val tracker = sdk.adTracker

    private fun url(path: String) = "http://${server.address.hostString}:${server.address.port}/$path"

    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun printHits(step: String) {
        Thread.sleep(300)
        println("  $step: tracking server got ${hits.toList()}")
        hits.clear()
    }

    private fun session(id: String) = AdSession(
        id,
        AdSession.AppInfo("Arm Puzzle", "com.example.armpuzzle", "2.1"),
        AdEvent.values().associateWith { listOf(url("$id/${it.name.lowercase()}")) },
    )

    /** What the ad screen does in onCreate: builds the view model and its collaborators. */
    private fun showAd(
        screen: ActivityController<AdScreen>, id: String, type: AdType, prompt: PromptConfig, skip: SkipConfig,
    ): Pair<AdPlaybackViewModel, VideoPlayer> {
        val activity = screen.get()
        val path = "/data/ads/$id.mp4"
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(8_000, 0))
        val vm = ViewModelProvider(activity, viewModelFactory {
            initializer { AdPlaybackViewModel(Dispatchers.Main, Dispatchers.Main) }
        })[id, AdPlaybackViewModel::class.java]
        val ad = PlayerBoundAd(type, id, AdMarkup(path), VideoPlayer(MediaPlayer().apply { setDataSource(path) }, vm))
        val session = session(id)
        val communication = AdCommunication(
            session, AdSettings(config, blockingEnabled = true, claimEnabled = true), tracker, productQueue,
            object : ShowListener {
                override fun onShowPlaybackEvent(event: PlaybackEvent) = println("  show listener: $event")
            },
        )
        vm.adId = id
        vm.communication = communication
        vm.adPlayer = ad.player
        vm.fullscreenBehaviour = FullscreenBehaviour(
            activity, communication, ad.type, prompt, AdClickOpener(session.trackers[AdEvent.REWARD_CLICK]?.first()), 3_000,
        )
        vm.skipEnabledTimer = DebouncedJob(skip.delay * 1000L, Dispatchers.Main, Dispatchers.Main) { vm.isSkipEnabled.value = true }
        vm.monitorToken = monitor.subscribe { event -> CoroutineScope(Dispatchers.Main).launch { vm.onAppStateChanged(event) } }
        vm.hasStarted = true
        screen.start().resume()
        val surface = SurfaceView(activity).also { activity.setContentView(it) }
        CoroutineScope(Dispatchers.Main).launch { MediaPrepareJob(ad.player as VideoPlayer, surface)() }
        idle(100)
        return vm to ad.player as VideoPlayer
    }

    private fun playerState(player: VideoPlayer): String {
        val shadow = shadowOf(player.mediaPlayer)
        return "prepared=${player.isPrepared}, playing=${player.mediaPlayer?.isPlaying}, " +
            "volume=${ReflectionHelpers.getField<Float>(shadow, "leftVolume")}, position=${player.mediaPlayer?.currentPosition} ms"
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun run() {
        println("== T4 event tracking: a TrackerGroup of two URL trackers")
        val group = TrackerGroup(listOf(UrlTracker(), UrlTracker()), Logger("TrackerGroup"), Dispatchers.IO)
        runBlocking { group.trackEvents(Events("ad-0", AdEvent.IMPRESSION, listOf(url("g/1"), url("g/2"))))?.join() }
        println("  group job joined: server got ${hits.sorted()}")
        hits.clear()
        println("  factories: ${AnalyticEventMeta.ShowCompleteEvents.showCompleteEvent()}")
        println("  factories: ${AnalyticEventMeta.ClaimRewardEvents.claimClick(ClickAction.CLAIM, listOf("ad-0"))}")

        println("== T1/T3 ad 1 (rewarded, start muted): the ad screen opens and prepares the video")
        val screen1 = Robolectric.buildActivity(AdScreen::class.java).create()
        val (vm1, player1) = showAd(screen1, "ad-1", AdType.REWARDED, PromptConfig(playback = false, dismiss = true), SkipConfig(5, 5))
        println("  player: ${playerState(player1)}")
        runBlocking { SetDisplayLambda(player1, player1.view?.holder, player1.view)() }
        println("  SetDisplayLambda on the prepared player: view attached=${player1.view != null}, ${playerState(player1)}")
        printHits("after start")
        idle(3_000)
        println("  after 3 s: ${playerState(player1)}")
        printHits("after 3 s")
        vm1.toggleMute()
        println("  toggleMute: ${playerState(player1)}")
        vm1.handleAction(screen1.get(), ClickAction.INSTALL)
        println("  click INSTALL opened ${shadowOf(screen1.get()).nextStartedActivity?.data}")
        screen1.pause().stop()
        idle(2_000)
        println("  app in background for 2 s: ${playerState(player1)}")
        screen1.start().resume()
        idle(300)
        println("  app back: ${playerState(player1)}")
        screen1.pause()
        println("  a dialog covers the ad (paused, not stopped); playing on to the end")
        idle(6_000)
        printHits("at the end")
        println("  player: ${playerState(player1)}, CTA timer done=${vm1.isSkipTimerDone.value}")
        println("  product meta: claim visible=${vm1.getProductMeta().value.isClaimVisible.value}, products=${vm1.getProductMeta().value.products}")
        vm1.onFinish()
        println("  a second onFinish logs nothing more")
        screen1.resume()
        vm1.onClaimLater(screen1.get())
        println("  claim later: screen finishing=${screen1.get().isFinishing}, pending products=${productQueue.pendingProducts()}")
        screen1.pause().stop().destroy()
        println("  screen destroyed, view model cleared: media player ${shadowOf(player1.mediaPlayer).state}")

        println("== T1 ad 2 (interstitial, skip confirmed by a prompt, skip enabled after 2 s)")
        val screen2 = Robolectric.buildActivity(AdScreen::class.java).create()
        val (vm2, player2) = showAd(screen2, "ad-2", AdType.INTERSTITIAL, PromptConfig(playback = true, dismiss = false), SkipConfig(2, 2))
        vm2.onSkipRequested(screen2.get())
        println("  skip requested at once: ignored, ${playerState(player2)}")
        idle(2_500)
        printHits("after 2.5 s")
        vm2.onSkipRequested(screen2.get())
        println("  skip requested after 2.5 s: the prompt holds the video: ${playerState(player2)}")

        println("== T2 CTA panel rendered in an activity, for ad 1 (claimable) and ad 2 (playing)")
        renderCta("phone-claimable", vm1)
        renderCta("phone-install", vm2)
        RuntimeEnvironment.setQualifiers("+sw720dp-w720dp-h1100dp")
        renderCta("tablet-claimable", vm1)
        renderCta("tablet-install", vm2)
        RuntimeEnvironment.setQualifiers("+sw360dp-w640dp-h360dp-land")
        renderCta("phone-landscape-install", vm2)
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        println("  DpDifferenceToPx(30dp - 10dp) at density ${activity.resources.displayMetrics.density} = " +
            "${DpDifferenceToPx(Density(activity), 30f, 10f)()} px")
        val isLoading = mutableStateOf(true)
        WebView(activity).apply {
            webViewClient = LoadingStateWebViewClient(isLoading)
            shadowOf(this).performSuccessfulPageLoadClientCallbacks()
        }.loadUrl(url("privacy"))
        idle(100)
        println("  LoadingStateWebViewClient after the page finished: loading=${isLoading.value}")

        println("== T1 ad 2 skipped from the prompt")
        vm2.onSkip(screen2.get())
        printHits("after skip")
        println("  screen finishing=${screen2.get().isFinishing}")
        screen2.pause().stop().destroy()

        println("== T3 a failing prepare (no media set)")
        val vm3 = AdPlaybackViewModel(Dispatchers.Main, Dispatchers.Main).apply { adId = "ad-3" }
        vm3.errorEvents.observeForever { println("  view model error event: ${it.type} (${it.message})") }
        val broken = MediaPlayer()
        shadowOf(broken).invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE
        CoroutineScope(Dispatchers.Main).launch { MediaPrepareJob(VideoPlayer(broken, vm3), SurfaceView(activity))() }
        idle(10)
    }

    /** Renders SdkAdCtaButton for the playback state of [playback] and prints what it shows. */
    private fun renderCta(name: String, playback: AdPlaybackViewModel) {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val cta = CtaViewModel(playback, "Arm Puzzle")
        activity.setContent {
            MaterialTheme {
                CtaComposables.SdkAdCtaButton(cta, { println("  mini CTA click $it") }, { println("  CTA click $it") })
            }
        }
        idle(100)
        val density = activity.resources.displayMetrics.density
        val root = findRoot(activity.window.decorView)!!
        println("  $name (${cta.state.value}):")
        fun walk(node: SemanticsNode) {
            node.config.getOrNull(SemanticsProperties.Text)?.let { text ->
                val role = node.config.getOrNull(SemanticsProperties.Role)?.let { "$it, " } ?: ""
                val enabled = if (node.config.contains(SemanticsProperties.Disabled)) "disabled, " else ""
                println("    '${text.joinToString()}' ($role$enabled${(node.boundsInRoot.width / density).toInt()} dp wide)")
            }
            node.children.forEach(::walk)
        }
        walk(root.semanticsOwner.rootSemanticsNode)
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/tormera-cta-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("    screenshot: $file")
    }

    private fun findRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRoot(view.getChildAt(it)) }
        else -> null
    }
}
