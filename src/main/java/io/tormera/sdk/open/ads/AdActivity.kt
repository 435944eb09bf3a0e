package io.tormera.sdk.open.ads

import android.app.AlertDialog
import android.media.MediaPlayer
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceView
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import androidx.activity.ComponentActivity
import androidx.compose.material.MaterialTheme
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import io.tormera.sdk.AdClickOpener
import io.tormera.sdk.AdCommunication
import io.tormera.sdk.AdEvent
import io.tormera.sdk.AdPlaybackViewModel
import io.tormera.sdk.AdSession
import io.tormera.sdk.AdSettings
import io.tormera.sdk.CtaComposables
import io.tormera.sdk.CtaViewModel
import io.tormera.sdk.DebouncedJob
import io.tormera.sdk.FullscreenBehaviour
import io.tormera.sdk.Logger
import io.tormera.sdk.MediaPrepareJob
import io.tormera.sdk.PlaybackEvent
import io.tormera.sdk.PlaybackPresenter
import io.tormera.sdk.PlaybackState
import io.tormera.sdk.ShowListener
import io.tormera.sdk.VideoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The SDK's fullscreen ad screen: plays the show that PlaybackPresenter hands over through
 * AdPlaybackViewModel, as the stored ad's settings say, with the CTA panel over the video's bottom.
 * A tap on the video clicks the ad, the panel's buttons click or claim through the view model,
 * back asks to skip (confirmed in a dialog while the view model holds the video for it) or, on the
 * end screen, claims later, and a show error closes the screen and goes to the AdManager.
 */
internal class AdActivity : ComponentActivity() {
    private val logger = Logger(AdActivity::class)
    private lateinit var viewModel: AdPlaybackViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val show = show ?: return finish()
        val ad = show.ad
        val components = show.components
        val vm = ViewModelProvider(this)[AdPlaybackViewModel::class.java].also { viewModel = it }
        // The tracker groups in AdEvent's order, one group per event.
        val trackers = ad.tracker?.run {
            listOf(impression, rewardClick, rewardImpression, skip, adReward, videoStart, video1stQuartile, videoMidpoint, video3rdQuartile, videoEnd)
        }
        val session = AdSession(ad.id, null, trackers?.let { AdEvent.values().zip(it.map { urls -> urls.toList() }).toMap() }.orEmpty())
        val options = show.request.options
        val communication = AdCommunication(
            session, AdSettings(components.configProvider, options?.blockingEnabled == true, options?.claimEnabled == true),
            components.adTracker, components.productQueue,
            object : ShowListener {
                override fun onShowPlaybackEvent(event: PlaybackEvent) = logger.d("playback event - adId = ${ad.id}, event = $event")
            },
        )
        val clickUrl = show.request.ad?.clickUrl ?: session.trackers[AdEvent.REWARD_CLICK]?.firstOrNull { it.isNotBlank() }
        val player = VideoPlayer(MediaPlayer().apply { runCatching { setDataSource(show.mediaPath) } }, vm)
        vm.adId = ad.id
        vm.communication = communication
        vm.adPlayer = player
        vm.fullscreenBehaviour = FullscreenBehaviour(this, communication, show.type, ad.config?.prompt, AdClickOpener(clickUrl), AUTO_CLOSE_MILLIS)
        vm.skipEnabledTimer = DebouncedJob((ad.config?.skip?.delay ?: 0) * 1000L, Dispatchers.Main, Dispatchers.Main) { vm.isSkipEnabled.value = true }
        vm.monitorToken = components.appStateMonitor.subscribe { event -> vm.viewModelScope.launch(Dispatchers.Main) { vm.onAppStateChanged(event) } }
        vm.errorEvents.observe(this) { error ->
            components.adManager.failShow(show.request, error)
            finish()
        }
        vm.hasStarted = true
        val surface = SurfaceView(this).apply { setOnClickListener { vm.onTapAd(this@AdActivity) } }
        val cta = CtaViewModel(vm, show.request.ad?.appName ?: ad.targetApp?.storeName.orEmpty())
        val panel = ComposeView(this).apply {
            setContent {
                MaterialTheme {
                    CtaComposables.SdkAdCtaButton(cta, { vm.handleAction(this@AdActivity, it) }, { vm.handleAction(this@AdActivity, it) })
                }
            }
        }
        setContentView(FrameLayout(this).apply {
            addView(surface)
            addView(panel, FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.BOTTOM))
        })
        CoroutineScope(Dispatchers.Main).launch { MediaPrepareJob(player, surface)() }
    }

    @Deprecated("Back asks the playback to skip, or claims later on the end screen.")
    override fun onBackPressed() {
        if (viewModel.playbackState.value == PlaybackState.ENDSCREEN) return viewModel.onClaimLater(this)
        viewModel.onSkipRequested(this)
        if (viewModel.isDialogShown.value) {
            AlertDialog.Builder(this).setMessage("Skip this ad?").setCancelable(false)
                .setPositiveButton(android.R.string.ok) { _, _ -> viewModel.onSkip(this) }.show()
        }
    }

    companion object {
        /** The show the next AdActivity plays, set by PlaybackPresenter before it starts the screen. */
        @Volatile
        var show: PlaybackPresenter.Show? = null

        const val AUTO_CLOSE_MILLIS = 3_000L
    }
}
