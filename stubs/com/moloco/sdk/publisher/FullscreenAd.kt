// Stand-in for the Moloco SDK's fullscreen ads (not served by any registry). An ad with a non-blank bid response
// loads, and a loaded ad shows once. The ad on screen is onScreen: click() and close() are the user's tap and close.
package com.moloco.sdk.publisher

import android.os.Handler
import android.os.Looper

abstract class FullscreenAd<L : AdShowListener>(adUnitId: String) {
    private val ad = MolocoAd(adUnitId)
    private val main = Handler(Looper.getMainLooper())
    private var showListener: L? = null
    private var destroyed = false

    var isLoaded = false
        private set

    fun load(bidResponse: String?, listener: AdLoad.Listener?) = main.post {
        if (destroyed) return@post
        isLoaded = !bidResponse.isNullOrBlank()
        if (isLoaded) listener?.onAdLoadSuccess(ad)
        else listener?.onAdLoadFailed(MolocoAdError(ad.adUnitId, MolocoAdError.ErrorType.AD_LOAD_FAILED, "No bid response to render"))
    }

    fun show(listener: L) = main.post {
        if (!isLoaded) {
            listener.onAdShowFailed(MolocoAdError(ad.adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED, "No loaded ad to show"))
            return@post
        }
        isLoaded = false
        showListener = listener
        onScreen = this
        listener.onAdShowSuccess(ad)
        played(listener, ad)
    }

    protected open fun played(listener: L, ad: MolocoAd) {}

    fun click() {
        showListener?.onAdClicked(ad)
    }

    fun close() {
        showListener?.onAdHidden(ad)
        showListener = null
        if (onScreen === this) onScreen = null
    }

    fun destroy() {
        destroyed = true
        isLoaded = false
        showListener = null
    }

    companion object {
        var onScreen: FullscreenAd<*>? = null
            private set
    }
}

class InterstitialAd(adUnitId: String) : FullscreenAd<InterstitialAdShowListener>(adUnitId)

/** The stand-in's video plays through as soon as it shows, and earns the reward. */
class RewardedInterstitialAd(adUnitId: String) : FullscreenAd<RewardedInterstitialAdShowListener>(adUnitId) {
    override fun played(listener: RewardedInterstitialAdShowListener, ad: MolocoAd) {
        listener.onRewardedVideoStarted(ad)
        listener.onRewardedVideoCompleted(ad)
        listener.onUserRewarded(ad)
    }
}
