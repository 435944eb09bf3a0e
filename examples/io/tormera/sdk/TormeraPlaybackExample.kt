/*
 * Runs a Robolectric test that stores four ads in the SDK's database, shows them through the
 * AdManager and acts as the user on AdActivity, printing player state, tracker hits and listener
 * output. A loopback HTTP server records each tracker path it receives into hits, and printHits
 * reads and clears that list after each step. openScreen waits for the intent a show started and
 * builds the ad screen from it. idle advances the paused main looper, so skip and CTA delays pass
 * without real waiting. run inserts and loads the ads before any show and destroys each screen
 * before starting the next show.
 */
package io.tormera.sdk

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import androidx.lifecycle.ViewModelProvider
import com.sun.net.httpserver.HttpServer
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import io.tormera.sdk.open.ads.AdActivity
import io.tormera.sdk.open.ads.LoadingStateWebViewClient
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * Plays the app around the Tormera SDK's fullscreen ads: it stores ads through the SDK's parts, shows
 * them through the AdManager that SdkComponents creates, acts as the user on the SDK's ad screen (AdActivity) and
 * prints what the screen, the loopback tracking endpoint and the AdManager's listeners get.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TormeraPlaybackExample {
    /**
     * The same application instance the SDK is built on; the activities the SDK starts are
     * recorded on it, and openScreen reads them back through shadowOf(app).
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Copy-on-write because the server's handler thread adds paths while the test thread reads and
     * clears the list.
     */
    private val hits = CopyOnWriteArrayList<String>()
    /**
     * Port 0 lets the system pick a free port, which url() reads back from server.address; a
     * backlog of 0 uses the system default. The server starts at construction, so it is listening
     * before any tracker fires.
     */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            hits.add(exchange.requestURI.path)
            // Status 204 with length -1 sends no body, and close ends the exchange so the caller's
            // request completes.
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }
    /**
     * The config and listener are set as the object is built, so they are in place before the
     * first show; the listener prints every event and show error the AdManager reports, whichever
     * show caused it.
     */
    private val sdk = SdkComponents(app).apply {
        configProvider.current = SdkConfig(startMutedValue = true, foregroundCtaDelay = 2, backgroundCtaDelay = 1)
        adManager.addListener(object : AdListener {
            override fun onEvent(event: AnalyticEventMeta) = println("  listener event: ${event.name} ${event.payload}")
            override fun onShowError(placement: AdPlacement, error: ShowError) =
                println("  listener show error: ${placement.name} ${error.type} (${error.message})")
        })
    }
    /**
     * Per-show callback; passed to the showAd and showAdWithPlacement calls, while
     * showAdWithOptions gets null.
     */
    private val callback = AdCallback { println("  callback show error: ${it.type}") }

    /**
     * For example, "ad-i/click" becomes a URL on the loopback server whose request path
     * "/ad-i/click" is what the handler adds to hits.
     */
    private fun url(path: String) = "http://${server.address.hostString}:${server.address.port}/$path"

    /**
     * idleFor moves the main looper's clock forward by the given time and runs every task that
     * falls due, including delayed posts and player callbacks.
     */
    private fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Tracker requests reach the server on other threads, which looper idling does not cover, so a
     * real 300 ms sleep gives them time to arrive; clearing afterwards means each step prints only
     * its own hits.
     */
    private fun printHits(step: String) {
        Thread.sleep(300)
        println("  $step: tracking endpoint got ${hits.toList()}")
        hits.clear()
    }

    /** An ad as the SDK stores it, with its video on the device and its trackers on the tracking endpoint. */
    private fun storedAd(id: String, skip: SkipConfig, prompt: PromptConfig, onDevice: Boolean = true): StorableAdvertising {
        // The path need not exist on disk: the shadow media player only looks it up in the media
        // info or exceptions registered here.
        val path = "/data/ads/$id.mp4"
        // Registers an 8 000 ms duration with a preparation delay of 0, so the player can prepare
        // from this path; otherwise setting this source throws the IOException.
        if (onDevice) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(8_000, 0))
        else ShadowMediaPlayer.addException(DataSource.toDataSource(path), IOException("no such file: $path"))
        // Ten tracker names in the order AdvertisingTrackers takes them; each URL path is
        // "<id>/<name>", so a hit such as "/ad-r/q1" names both the ad and the event.
        val tracker = listOf("impression", "click", "reward_impression", "skip", "reward", "start", "q1", "mid", "q3", "end")
            .map { arrayOf(url("$id/$it")) }
        return StorableAdvertising(
            id, "video", "video", 8, null,
            AdvertisingTrackers(tracker[0], tracker[1], tracker[2], tracker[3], tracker[4], tracker[5], tracker[6], tracker[7], tracker[8], tracker[9]),
            StorableAdConfig(1.0, skip, prompt, true), null, TargetAppStore("store-$id", null, "Arm Puzzle"), null,
            AdvertisingAsset(false, null, path), "campaign-1", false,
        )
    }

    /** Waits for the ad screen that the show started and builds it from that intent. */
    private fun openScreen(): Pair<ActivityController<AdActivity>, AdPlaybackViewModel> {
        // nextStartedActivity removes one intent per call, so polling every 20 ms for up to 5 s
        // picks up the intent the show starts on another thread.
        val deadline = System.currentTimeMillis() + 5_000
        var intent = shadowOf(app).nextStartedActivity
        while (intent == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            intent = shadowOf(app).nextStartedActivity
        }
        // setup takes the activity through create, start, postCreate, resume and visible.
        val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup()
        // The provider returns the instance held in the activity's ViewModelStore for this class,
        // creating one if there is none.
        val vm = ViewModelProvider(screen.get())[AdPlaybackViewModel::class.java]
        // Runs the work the screen posted while starting before its state is printed.
        idle(100)
        // The show request is read from AdActivity's static show; !! throws if it is null.
        val show = AdActivity.show!!
        println("  ad screen opened for ${show.request.placement.name}: plays ${show.ad.id} as ${show.type}, view model adId=${vm.adId}")
        return screen to vm
    }

    private fun playerState(vm: AdPlaybackViewModel): String {
        // The cast throws ClassCastException if the view model holds another kind of player.
        val player = vm.adPlayer as VideoPlayer
        // The shadow is needed because MediaPlayer has no getter for volume; leftVolume is read
        // from it by reflection.
        val shadow = shadowOf(player.mediaPlayer)
        return "prepared=${player.isPrepared}, playing=${player.mediaPlayer?.isPlaying}, " +
            "volume=${ReflectionHelpers.getField<Float>(shadow, "leftVolume")}, position=${player.mediaPlayer?.currentPosition} ms"
    }

    /**
     * onBackPressed is deprecated; the suppression keeps the direct call.
     */
    @Suppress("DEPRECATION")
    private fun back(screen: ActivityController<AdActivity>) = screen.get().onBackPressed()

    /**
     * A delay of 0 stops the server without waiting for open exchanges.
     */
    @After
    fun stop() = server.stop(0)

    @Test
    fun run() {
        // Media players fail on calls in a wrong state, as Android's do.
        ShadowMediaPlayer.setCreateListener { _, shadow -> shadow.invalidStateBehavior = ShadowMediaPlayer.InvalidStateBehavior.EMULATE }
        println("== stored ads: ad-i (interstitial, skip after 2 s, confirmed by a prompt), ad-r (end screen kept open), " +
            "ad-p, ad-broken (video missing on the device)")
        // runBlocking keeps the test thread waiting until the insert and loadAds finish, so the
        // ads are in place before the first show.
        runBlocking {
            sdk.database.advertisingDao.insert(
                storedAd("ad-i", SkipConfig(5, 2), PromptConfig(playback = true, dismiss = false)),
                storedAd("ad-r", SkipConfig(5, 5), PromptConfig(playback = false, dismiss = true)),
                storedAd("ad-p", SkipConfig(5, 5), PromptConfig(playback = false, dismiss = false)),
                storedAd("ad-broken", SkipConfig(5, 5), PromptConfig(playback = false, dismiss = false), onDevice = false),
            )
            // Prints whatever loadAds returns.
            println("  loadAds: ${sdk.adManager.loadAds()}")
        }

        println("== showAd(ad-r, rewarded) with the options blocking and claim on")
        // Rewarded show of ad-r with blocking and claim on, at Priority.HIGHEST, with callback as
        // its per-show callback.
        sdk.adManager.showAd(AdPlacement("level_end"), AdConfig(AdType.REWARDED, "ad-r", AdMarkup("<vast/>")),
            AdOptions(blockingEnabled = true, claimEnabled = true), callback, Priority.HIGHEST)
        val (screenR, vmR) = openScreen()
        println("  started muted: ${playerState(vmR)}")
        val playerR = vmR.adPlayer as VideoPlayer
        // SetDisplayLambda is built from the player's own holder and view and invoked at once
        // inside runBlocking; the next print shows the player's state after display is set again
        // on an already prepared player.
        runBlocking { SetDisplayLambda(playerR, playerR.view?.holder, playerR.view)() }
        println("  SetDisplayLambda on the prepared player: view attached=${playerR.view != null}, ${playerState(vmR)}")
        idle(3_000)
        println("  after 3 s: ${playerState(vmR)}")
        printHits("after 3 s")
        // The click goes to the video view; the data of the next activity the screen starts is
        // printed.
        playerR.view!!.performClick()
        println("  tap on the video opened ${shadowOf(screenR.get()).nextStartedActivity?.data}")
        // pause and stop model the app going to the background; start and resume bring it back.
        screenR.pause().stop()
        idle(2_000)
        println("  app in background for 2 s: ${playerState(vmR)}")
        screenR.start().resume()
        idle(300)
        println("  app back: ${playerState(vmR)}")
        // Only pause, without stop, models a dialog covering the screen.
        screenR.pause()
        println("  a system dialog covers the ad (paused, not stopped); playing on to the end")
        // Six more seconds on top of the 3.3 s already idled reach 9.3 s, past the 8 000 ms
        // registered for the video even without the 2 s spent in the background.
        idle(6_000)
        printHits("at the end")
        println("  end screen: ${vmR.playbackState.value}, claim visible=${vmR.isClaimVisible.value}")
        screenR.resume()
        // Lets the end screen's timed content run before its panel is printed.
        idle(3_500)
        printPanel("rewarded-endscreen", screenR.get())
        back(screenR)
        println("  back on the end screen: screen finishing=${screenR.get().isFinishing}, pending products=${sdk.productQueue.pendingProducts()}")
        // idle(500) afterwards runs the app-state events still queued for the destroyed screen
        // before the media player's shadow state is printed.
        screenR.pause().stop().destroy()
        idle(500)
        println("  screen destroyed with its app-state events still queued: media player ${shadowOf(playerR.mediaPlayer).state}, no crash")

        println("== showAdWithOptions(pause_menu): the first stored ad, ad-i, as an interstitial")
        // Passes no config, so the AdManager picks the ad itself; the heading names ad-i.
        sdk.adManager.showAdWithOptions(AdPlacement("pause_menu"), null, AdOptions(), null)
        val (screenI, vmI) = openScreen()
        back(screenI)
        println("  back at once: ignored before the skip delay, ${playerState(vmI)}")
        // 2.5 s passes the 2 s skip delay given for ad-i.
        idle(2_500)
        printHits("after 2.5 s")
        printPanel("interstitial-playing", screenI.get())
        back(screenI)
        // The latest dialog Robolectric recorded; ad-i was stored with a playback prompt, so Back
        // now asks for confirmation.
        val dialog: AlertDialog = ShadowAlertDialog.getLatestAlertDialog()
        println("  back after 2.5 s: dialog '${shadowOf(dialog).message}' shown=${dialog.isShowing}; the video is held: ${playerState(vmI)}")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Runs the work the button click posted before the hits are printed.
        idle(100)
        printHits("skip confirmed")
        println("  screen finishing=${screenI.get().isFinishing}")
        screenI.pause().stop().destroy()

        println("== showAdWithPlacement(daily_reward) for the session of ad-p, on a tablet")
        // A "+" prefix adds these qualifiers to the current configuration: smallest width 720 dp
        // and a 720 × 1100 dp screen, used by activities created afterwards.
        RuntimeEnvironment.setQualifiers("+sw720dp-w720dp-h1100dp")
        // The session's REWARD_CLICK tracker also points at the loopback server.
        val session = AdSession("ad-p", AdSession.AppInfo("Arm Puzzle", "com.example.armpuzzle", "2.1"),
            mapOf(AdEvent.REWARD_CLICK to listOf(url("ad-p/session-click"))))
        sdk.adManager.showAdWithPlacement(AdPlacement("daily_reward"), null, session, "reward-1", null, callback, null)
        val (screenP, vmP) = openScreen()
        idle(1_000)
        printPanel("placement-tablet", screenP.get())
        println("  ${playerState(vmP)}")
        printHits("after 1 s")
        val activity = screenP.get()
        // The density is printed next to the result so it can be compared with (30 − 10) ×
        // density.
        println("  DpDifferenceToPx(30dp - 10dp) at density ${activity.resources.displayMetrics.density} = " +
            "${DpDifferenceToPx(Density(activity), 30f, 10f)()} px")
        // Starts as loading; the client gets this state to update.
        val isLoading = mutableStateOf(true)
        WebView(activity).apply {
            webViewClient = LoadingStateWebViewClient(isLoading)
            // Makes the shadow WebView call the client's page start and finish callbacks on later
            // loads; the client is set first so loadUrl reaches it.
            shadowOf(this).performSuccessfulPageLoadClientCallbacks()
        }.loadUrl(url("privacy"))
        idle(100)
        println("  LoadingStateWebViewClient after the page finished: loading=${isLoading.value}")
        screenP.pause().stop().destroy()
        idle(100)

        println("== later failures reach the AdManager's listeners")
        // ad-gone was never stored, so this show has no stored ad to play.
        sdk.adManager.showAd(AdPlacement("level_end"), AdConfig(AdType.INTERSTITIAL, "ad-gone", AdMarkup("<vast/>")), null, callback, null)
        // A real pause lets the first failure be reported before the second show starts.
        Thread.sleep(500)
        // ad-broken's video path was registered to throw IOException, yet a screen still opens;
        // openScreen waits for it.
        sdk.adManager.showAd(AdPlacement("level_end"), AdConfig(AdType.INTERSTITIAL, "ad-broken", AdMarkup("<vast/>")), null, callback, null)
        // Only the controller is used; the view model is not read.
        val (screenB) = openScreen()
        println("  screen finishing=${screenB.get().isFinishing}")
        screenB.pause().stop().destroy()
    }

    /** Prints the texts the ad screen's CTA panel shows and saves a screenshot of the screen. */
    private fun printPanel(name: String, activity: AdActivity) {
        // Divides pixel bounds into dp, for example 600 px at density 2.0 prints as 300 dp.
        val density = activity.resources.displayMetrics.density
        // !! throws if the window has no Compose root.
        val root = findRoot(activity.window.decorView)!!
        println("  CTA panel ($name):")
        // Walks depth first, printing each node that has text before its children.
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
        // createBitmap throws if the decor view has zero width or height; the NATIVE graphics mode
        // on the class lets draw paint real pixels into it.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The path is relative to the working directory.
        val file = File("target/tormera-cta-$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("    screenshot: $file")
    }

    /**
     * Depth-first search returning the first view that implements RootForTest, which the Compose
     * host view does; null if the tree has none.
     */
    private fun findRoot(view: View): RootForTest? = when (view) {
        is RootForTest -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findRoot(view.getChildAt(it)) }
        else -> null
    }
}
