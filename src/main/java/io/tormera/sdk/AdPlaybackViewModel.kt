/*
 * Drives one fullscreen video ad. It takes player callbacks (start, progress, finish, errors)
 * through VideoPlayerListener, reports quartile and completion events, and exposes Compose state
 * for dialogs, skip, mute, claim and the end screen. App-state events and user actions pause or
 * resume the player, and any overlay flag keeps resumeAd from playing. Three DebouncedJob timers
 * gate skipping, the call-to-action delay and the blocking delay. The lateinit collaborators must
 * be assigned before any callback or UI action reaches this object.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * The dispatchers are constructor parameters so the timers and the transition coroutine run on
 * injected dispatchers, which default to Main and IO.
 */
internal class AdPlaybackViewModel(
    private val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ViewModel(), VideoPlayerListener, StateHolder {
    private val logger = Logger(AdPlaybackViewModel::class)

    /**
     * These are assigned from outside. Reading any of them before that throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var adId: String
    internal lateinit var fullscreenBehaviour: FullscreenBehaviour
    internal lateinit var communication: AdCommunication
    internal lateinit var adPlayer: AdPlayer
    internal lateinit var monitorToken: BillingCallbacks.ResultCallback
    internal lateinit var skipEnabledTimer: DebouncedJob
    /**
     * Created on the first startCtaTimer call and reused after that, so later calls restart it
     * with the delay chosen the first time.
     */
    private var ctaDelayTimer: DebouncedJob? = null

    // ui state
    internal val isDialogShown = mutableStateOf(false)
    private val isPaused = mutableStateOf(false)
    internal val isBlocked = mutableStateOf(false)
    override var isClaimVisible = mutableStateOf(false)
    override var isSkipTimerDone = mutableStateOf(false)
    internal var isSkipEnabled = mutableStateOf(false)
    private var isMuted = mutableStateOf<Boolean?>(null)
    private var isFinished = mutableStateOf(false)
    private var isAppForeground = mutableStateOf(false)
    internal var playbackState = mutableStateOf(PlaybackState.PLAYBACK)
    internal var isTransitioning = mutableStateOf(false)

    /**
     * Counts the quartile events already reported, from 0 to 4. It only moves forward, so each
     * quartile fires at most once.
     */
    private var quartileIndex = 0
    internal var hasStarted = false
    internal var isReady = false

    internal val errorEvents = MutableLiveData<ShowError>()

    /**
     * Set while the blocking logic holds the ad. It counts as an overlay, so resumeAd will not
     * play until it is cleared.
     */
    private val isPendingShow: MutableState<Boolean> = mutableStateOf(false)

    /**
     * Non-null while a blocking-delay timer exists. refreshUiState only creates one when this is
     * null, and cancelShowTimer clears it.
     */
    private var showTimer: DebouncedJob? = null

    internal var activityFinishing = false
    /**
     * Set only by onSkip. It stops refreshUiState from scheduling an auto-close.
     */
    private var skipped = false

    fun cancelShowTimer() {
        showTimer?.cancel()
        showTimer = null
    }

    override fun onCleared() {
        super.onCleared()
        // communication is checked as the sign that the lateinit collaborators were assigned. A
        // view model cleared before setup releases nothing.
        if (!::communication.isInitialized) return
        adPlayer.release()
        monitorToken.unregister()
        fullscreenBehaviour.release()
    }

    /**
     * Any non-foreground status, or a foreground status before hasStarted, pauses and returns.
     * Otherwise the visibility flag decides whether the pause flag is cleared, playback resumes
     * and shown products are reported.
     */
    internal suspend fun onAppStateChanged(event: AppStateEvent) {
        val status = event.appState.status
        if (status != AppStateMonitor.AppState.Status.FOREGROUND) {
            logger.w("AppEvent: app state is $status, pausing")
            pauseAd()
            return
        }
        if (!hasStarted) {
            logger.w("AppEvent: app has not started yet, pausing")
            pauseAd()
            return
        }
        // This call runs before isPaused is cleared, so a paused sheet stays paused here. The
        // second resumeAd below is the one that can play after the flag is reset.
        resumeAd()
        isAppForeground.value = event.visibility.isForeground
        visibilityFlow.value = !isAppForeground.value

        if (isAppForeground.value) {
            logger.w("AppEvent: sheet is in foreground -> resuming")
            isPaused.value = false
            resumeAd()
            reportShownProducts()
        } else {
            // A hidden sheet drops any pending blocking hold.
            isPendingShow.value = false
        }
        // app-sourced ad, back in the foreground from another app
        if (event.source == AdSourceType.APP &&
            event.appState.reason == AppStateMonitor.AppState.Reason.OTHER &&
            isAppForeground.value
        ) {
            // When blocking is enabled, the player is paused twice, 200 ms apart, and
            // isPendingShow is set so resumeAd keeps refusing.
            when (val blockingCondition = communication.settings.isBlockingEnabled()) {
                false -> {}
                true -> {
                    logger.w("AppEvent: ad was blocked: $blockingCondition")
                    pauseAd()
                    delay(200) // pause once more after a short delay
                    pauseAd()
                    isPendingShow.value = true
                }
            }
        }
    }

    /**
     * Any of the four overlay flags blocks the resume. Otherwise the skip timer restarts, and
     * after the ad has finished the CTA timer restarts too.
     */
    private fun resumeAd() {
        logger.w("Resume Ad")
        if (isOverlayShown()) {
            logger.w("not resuming: some overlays are shown")
            return
        }
        adPlayer.play()
        skipEnabledTimer.start()
        if (isFinished.value) startCtaTimer()
    }

    private fun isOverlayShown(): Boolean {
        return isDialogShown.value || isPaused.value || isBlocked.value || isPendingShow.value
    }

    /**
     * Keeps isTransitioning true for 1500 ms, then clears it on the main dispatcher.
     */
    private fun flashTransition() {
        isTransitioning.value = true
        CoroutineScope(mainDispatcher).launch {
            delay(1500)
            isTransitioning.value = false
        }
    }

    override fun onStart() {
        // A replayed start after the finish does not restart the skip timer or change the mute
        // state.
        if (isFinished.value) return
        skipEnabledTimer.start()
        // isMuted starts as null, and toggleMute does nothing while it is null. Setting it to
        // false here lets the toggle mute the player, at once or later when the user taps it.
        val isMuted = communication.settings.config()?.startMuted() ?: false
        logger.w("starting video and muting: $isMuted")
        this.isMuted.value = false
        if (isMuted) {
            toggleMute()
        }
    }

    fun startCtaTimer() {
        val timer = ctaDelayTimer
        if (timer != null) {
            timer.start()
            return
        }

        val settings = communication.settings
        // The delay is in seconds. For example, in the foreground with no config it is 5, which
        // gives a 5000 ms timer; in the background it is 1, which gives 1000 ms.
        val delay = if (isAppForeground.value) settings.config()?.foregroundCtaDelaySeconds() ?: 5 else settings.config()?.backgroundCtaDelaySeconds() ?: 1
        ctaDelayTimer = DebouncedJob(delay * 1000L, mainDispatcher, ioDispatcher) { isSkipTimerDone.value = true }.apply { start() }
    }

    override fun onFinish() {
        // The guard makes the completion analytics and VIDEO_END fire once. The skip paths set
        // isFinished without sending these events.
        if (isFinished.value) return
        logger.w("onFinish - adId = $adId")
        isFinished.value = true
        val tracker = communication.tracker
        val ad = communication.ad
        tracker.analytics().log(AnalyticEventMeta.ShowCompleteEvents.showCompleteEvent(), ad)
        tracker.eventTracker().track(AdEvent.VIDEO_END, ad)
        refreshUiState()
    }

    /**
     * Reached from onFinish, onSkip and the 30-second skip path. With no config, the blocking
     * timer runs for 3 × 1000 = 3000 ms. On completion it copies the foreground flag into
     * isPendingShow, pauses if that flag is set, and drops its own reference.
     */
    fun refreshUiState() {
        logger.w("refreshUiState")
        startCtaTimer()
        updateProductMeta()
        if (communication.settings.isBlockingEnabled() && showTimer == null) {
            showTimer =
                DebouncedJob(
                    ((communication.settings.config()?.blockingDelaySeconds() ?: 3) * 1000L), mainDispatcher, ioDispatcher,
                    completion = {
                        isPendingShow.value = isAppForeground.value
                        if (isPendingShow.value) pauseAd()
                        cancelShowTimer()
                    }
                ).apply { start() }
        }
        val shouldAutoClose = !skipped
        if (shouldAutoClose) {
            fullscreenBehaviour.scheduleAutoClose()
        }
    }

    private fun updateProductMeta() {
        // This is false only when the behaviour does not keep the screen open and the ad is both
        // finished and skipped. In that case playbackState stays as it was.
        val shouldUpdatePlaybackState = fullscreenBehaviour.keepsOpen() || !isFinished.value || !skipped
        if (shouldUpdatePlaybackState) {
            val lastState = playbackState.value
            playbackState.value =
                if (isFinished.value) PlaybackState.ENDSCREEN
                else PlaybackState.PLAYBACK
            // Claim visibility is recomputed only when the state actually changes, for example
            // from PLAYBACK to ENDSCREEN.
            if (lastState != playbackState.value) {
                isClaimVisible.value = !isAppForeground.value &&
                        fullscreenBehaviour.isClaimAvailable() &&
                        this.communication.settings.isClaimEnabled()
            }
        }

        val queue = this.communication.productQueue
        val products = queue.pendingProducts().count()
        val imageLoader = fullscreenBehaviour.imageLoader()
        val image = imageLoader.load(this.communication.imageSource)
        // ProductMeta holds the isClaimVisible state object itself, not a copy of its value, so
        // later changes to it show through.
        val productMeta = ProductMeta(isClaimVisible, image, products, imageLoader)

        // The first call creates the state holder. getProductMeta throws until refreshUiState has
        // run at least once.
        if (::_productMeta.isInitialized) {
            _productMeta.value = productMeta
        } else {
            _productMeta = mutableStateOf(productMeta)
        }
    }

    override fun onShowError(showError: ShowError) {
        logger.e("got showError - adId = $adId, type = ${showError.type}")
        errorEvents.value = showError
    }

    private lateinit var _productMeta: MutableState<ProductMeta>
    fun getProductMeta(): State<ProductMeta> {
        return _productMeta
    }

    /**
     * The abort analytics and SKIP event go out first. skipped is set before refreshUiState so no
     * auto-close is scheduled, and the activity closes unless the behaviour keeps it open.
     */
    fun onSkip(activity: Activity) {
        logger.w("skipping..")
        val tracker = this.communication.tracker
        val abortEvent = AnalyticEventMeta(
            "show_aborted",
            mapOf("reason" to ShowError.Type.SKIPPED.getNameBeautified())
        )
        tracker.analytics().log(abortEvent, this.communication.ad)
        tracker.eventTracker().track(AdEvent.SKIP, this.communication.ad)
        skipped = true
        logger.w("onSkip")
        isFinished.value = true
        isDialogShown.value = false
        refreshUiState()
        if (!fullscreenBehaviour.keepsOpen()) closeActivity(activity)
    }

    /**
     * Updates are ignored after the finish. Example: with a duration of 20 and a progress of 6,
     * the percentage is 0.3; with quartileIndex at 1 this reports FIRST_QUARTILE and moves the
     * index to 2.
     */
    override fun onProgress(progress: Float, _duration: Float) {
        if (isFinished.value) return
        if (_duration != duration.value) {
            // duration starts at 1f and follows the player's reported length.
            duration.value = _duration // keep the latest reported duration
        }
        currentTime.value = progress
        val percentage = (progress / _duration).to2DecimalPlaces()
        val ad = this.communication.ad
        val tracker = this.communication.tracker
        // At most one quartile fires per call, so a jump from 0.1 to 0.8 reports FIRST_QUARTILE
        // now, then MIDPOINT and THIRD_QUARTILE on the next two calls.
        val quartile: PlaybackQuartile? = when {
            // run on the old index returns the quartile, while the postfix ++ has already advanced
            // the field.
            this.quartileIndex == 0 && percentage > 0.0 -> this.quartileIndex++.run { PlaybackQuartile.START }
            this.quartileIndex == 1 && percentage >= 0.25 -> this.quartileIndex++.run { PlaybackQuartile.FIRST_QUARTILE }
            this.quartileIndex == 2 && percentage >= 0.50 -> this.quartileIndex++.run { PlaybackQuartile.MIDPOINT }
            this.quartileIndex == 3 && percentage >= 0.75 -> this.quartileIndex++.run { PlaybackQuartile.THIRD_QUARTILE }
            else -> null
        }
        if (quartile != null) {
            logger.w("onPlaying - ${quartile.name}")
            tracker.eventTracker().track(quartile.adEvent, ad)
            tracker.analytics().log(AnalyticEventMeta("playback_" + quartile.playbackEvent.raw()), ad)
            this.communication.showListener.onShowPlaybackEvent(quartile.playbackEvent)
            // The behaviour's onStart is tied to the first progress above zero, not to the
            // player's own onStart callback.
            if (quartile == PlaybackQuartile.START) fullscreenBehaviour.onStart()
        }
    }

    internal var isFirstShow = false

    // video progress
    internal var currentTime = mutableStateOf(0.0f)

    // video length
    internal var duration = mutableStateOf(1f)

    // inverse of isAppForeground
    internal val visibilityFlow = MutableStateFlow(false)

    /**
     * The request is ignored until skipping is enabled, and also on the end screen. Once the skip
     * timer has run for 30000 ms the ad finishes directly, without the skip analytics. Before
     * that, the behaviour decides between skipping and showing a paused confirmation dialog.
     */
    fun onSkipRequested(activity: Activity) {
        logger.w("Skip Requested")
        if (!isSkipEnabled.value) return
        if (playbackState.value == PlaybackState.ENDSCREEN) {
            return
        }
        if (skipEnabledTimer.elapsedMillis >= 30000) {
            logger.w("onFinish=true")
            isFinished.value = true
            isDialogShown.value = false
            refreshUiState()
            if (!fullscreenBehaviour.keepsOpen()) closeActivity(activity)
            return
        }
        fullscreenBehaviour.requestSkip { skipRequestDecision ->
            when (skipRequestDecision) {
                SkipRequestDecision.SKIP -> onSkip(activity)
                SkipRequestDecision.CANCEL -> {
                    logger.w("pausing video skip decision dialog")
                    pauseAd()
                    // The dialog flag is an overlay, so resumeAd stays blocked until the flag is
                    // reset.
                    isDialogShown.value = true
                }

                else -> {}
            }
        }
    }

    /**
     * The click source follows the current playback state. In the foreground the click flashes the
     * transition and drops the blocking timer. Otherwise it sets isPaused, which blocks resumeAd
     * until a foreground app-state event clears it.
     */
    fun handleAction(activity: Activity, action: ClickAction) {
        val playbackState = this.playbackState.value
        logger.w("handling click action - adId = $adId, state = $playbackState")
        val clickSource = when (playbackState) {
            PlaybackState.PLAYBACK -> ClickSource.OVERLAY
            PlaybackState.ENDSCREEN -> ClickSource.ENDSCREEN
        }
        fullscreenBehaviour.handleClick(activity, action, clickSource)
        if (isAppForeground.value) {
            flashTransition()
            cancelShowTimer()
        } else {
            logger.w("pausing video and showing confirmation dialog")
            isPaused.value = true
            pauseAd()
        }
    }

    fun reportShownProducts() {
        val ad = this.communication.ad
        this.communication.productReporter.reportShown(listOf(ad.id))
    }

    override fun onTapAd(activity: Activity) {
        fullscreenBehaviour.handleClick(
            activity,
            ClickAction.TAP,
            ClickSource.OVERLAY
        )
    }

    fun closeActivity(activity: Activity) {
        // The flag is set before finish() is called, so it is already true when the activity is
        // torn down.
        activityFinishing = true
        activity.finish()
    }

    fun pauseAd() {
        logger.w("pauseAd")
        adPlayer.pause()
        skipEnabledTimer.cancel()
        // The CTA timer only runs after the finish, so it is only cancelled then. The skip timer
        // is always cancelled.
        if (isFinished.value) {
            ctaDelayTimer?.cancel()
        }
    }

    /**
     * This does nothing while isMuted is null. onStart sets it to false. Example: false becomes
     * true, and the player is muted.
     */
    fun toggleMute() {
        logger.w("toggleMute")
        val next = isMuted.value ?: return
        isMuted.value = !next
        adPlayer.setMuted(!next)
    }

    /**
     * Drops any pending blocking timer and marks the activity as finishing before the behaviour
     * closes it with the AUTO source.
     */
    fun onClaimLater(activity: Activity) {
        logger.w("onClaimLaterClick - adId = $adId")
        cancelShowTimer()
        activityFinishing = true
        fullscreenBehaviour.close(activity, ClickSource.AUTO)
    }
}
