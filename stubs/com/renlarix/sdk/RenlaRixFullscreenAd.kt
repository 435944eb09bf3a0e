// Stand-in for the RenlaRix ads SDK (not served): interstitial and rewarded ads. No network is
// contacted: a blank placement never fills, a load from a bidding token wins a bid priced from
// that token, a plain load has no winning bid, and a loaded ad shows once. Callbacks run on the
// main thread.
package com.renlarix.sdk

import android.content.Context
import kotlin.math.abs

data class AdError(val errorCode: Int, val errorMessage: String)

data class WinningBidInfo(val cpmPrice: Double?, val creativeId: String?)

abstract class RenlaRixFullscreenAd internal constructor(
    private val context: Context,
    private val placementId: String
) {
    interface Listener {
        fun onAdLoaded()
        fun onAdNotFilled()
        fun onAdRendered()
        fun onAdClicked()
        fun onAdExpired()
        fun onAdClosed()
        fun onAdError(adError: AdError)
    }

    private var listener: Listener? = null
    private var testMode = false

    var isLoaded = false
        private set
    var winningBidInfo: WinningBidInfo? = null
        private set

    fun setTestMode(testMode: Boolean) {
        this.testMode = testMode
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun loadAd() = load(null)

    fun loadAdFromBiddingToken(biddingToken: String) = load(biddingToken)

    private fun load(biddingToken: String?) = postToMain {
        if (placementId.isBlank()) {
            listener?.onAdNotFilled()
            return@postToMain
        }
        winningBidInfo = biddingToken?.let {
            val hash = abs(it.hashCode() % 1000)
            WinningBidInfo(0.5 + hash / 100.0, (if (testMode) "test-" else "") + "$placementId-$hash")
        }
        isLoaded = true
        listener?.onAdLoaded()
    }

    fun showAd() = postToMain {
        val listener = listener ?: return@postToMain
        if (!isLoaded) {
            listener.onAdError(AdError(1, "No loaded ad to show for ${context.packageName}/$placementId"))
            return@postToMain
        }
        isLoaded = false
        listener.onAdRendered()
        onCompleted(listener)
        listener.onAdClosed()
    }

    internal open fun onCompleted(listener: Listener) {}
}

class RenlaRixInterstitialAd(context: Context, placementId: String) : RenlaRixFullscreenAd(context, placementId) {
    interface Listener : RenlaRixFullscreenAd.Listener
}

class RenlaRixRewardedAd(context: Context, placementId: String) : RenlaRixFullscreenAd(context, placementId) {
    interface Listener : RenlaRixFullscreenAd.Listener {
        fun onUserEarnedReward()
    }

    override fun onCompleted(listener: RenlaRixFullscreenAd.Listener) {
        (listener as? Listener)?.onUserEarnedReward()
    }
}
