package io.tormera.sdk

import android.app.Activity
import android.os.Handler
import android.os.Looper

/**
 * How the screen of a fullscreen ad behaves around its playback: clicks go to [clickListener]; a
 * skip is confirmed first when the ad's [prompt] asks so on playback; the screen stays open when
 * it asks so on dismiss, and otherwise closes [autoCloseMillis] after the ad ends; a rewarded ad
 * offers the claim of its reward.
 */
internal class FullscreenBehaviour(
    private val activity: Activity,
    private val communication: AdCommunication,
    private val type: AdType,
    private val prompt: PromptConfig?,
    private val clickListener: AdViewClickListener,
    private val autoCloseMillis: Long,
) {
    private val logger = Logger(FullscreenBehaviour::class)
    private val handler = Handler(Looper.getMainLooper())
    private val autoClose = Runnable { close(activity, ClickSource.AUTO) }
    private val imageLoader = ImageLoader()

    /** The video started: its impression is tracked. */
    fun onStart() {
        communication.tracker.eventTracker().track(AdEvent.IMPRESSION, communication.ad)
    }

    fun keepsOpen(): Boolean = prompt?.dismiss == true

    fun isClaimAvailable(): Boolean = type == AdType.REWARDED

    fun imageLoader(): ImageLoader = imageLoader

    fun requestSkip(onDecision: (SkipRequestDecision) -> Unit) {
        onDecision(if (prompt?.playback == true) SkipRequestDecision.CANCEL else SkipRequestDecision.SKIP)
    }

    fun handleClick(activity: Activity, action: ClickAction, clickSource: ClickSource) {
        clickListener.onAdViewClicked(activity, action, clickSource)
    }

    fun scheduleAutoClose() {
        handler.removeCallbacks(autoClose)
        if (!keepsOpen()) handler.postDelayed(autoClose, autoCloseMillis)
    }

    fun close(activity: Activity, clickSource: ClickSource) {
        logger.w("closing - adId = ${communication.ad.id}, source = $clickSource")
        handler.removeCallbacks(autoClose)
        activity.finish()
    }

    fun release() {
        handler.removeCallbacks(autoClose)
    }
}
