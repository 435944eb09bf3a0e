// Stand-in for the DraraTix SDK's fullscreen placements (com.draratix.android.sdk.placement), which are not served.
// Plain: no ad network is contacted. A load fills when the SDK is initialized and the name is not blank; the loaded
// ad expires after AD_LIFETIME_MS on the main looper (the expiry listener is told) and is consumed by a show, which
// plays at once: started, impression, rewarded, closed. A show with no ad available reports NO_AD_AVAILABLE.
package com.draratix.android.sdk.placement

import android.os.Handler
import android.os.Looper
import com.draratix.android.sdk.core.DraraTix
import com.draratix.android.sdk.core.DraraTixErrors

class Placement internal constructor(val name: String) {
    private val handler = Handler(Looper.getMainLooper())
    private var onExpired: ((Placement) -> Unit)? = null
    private val expire = Runnable {
        isAdAvailable = false
        onExpired?.invoke(this)
    }

    var isAdAvailable = false
        private set

    fun doOnPlacementAdExpired(listener: (Placement) -> Unit) {
        onExpired = listener
    }

    fun loadAd(onResult: (Boolean) -> Unit) {
        handler.removeCallbacks(expire)
        isAdAvailable = DraraTix.isInitialized && name.isNotBlank()
        if (isAdAvailable) handler.postDelayed(expire, AD_LIFETIME_MS)
        onResult(isAdAvailable)
    }

    fun showAd(listener: DraraTixRewardedShowListener) {
        if (!isAdAvailable) {
            listener.onAdDisplayError(this, DraraTixErrors.NO_AD_AVAILABLE)
            return
        }
        isAdAvailable = false
        handler.removeCallbacks(expire)
        listener.onAdStarted(this)
        listener.onAdImpression(this)
        listener.onAdRewarded(this, "reward", 1)
        listener.onAdClosed(this, true)
    }

    fun showAd(
        onAdStarted: (Placement) -> Unit,
        onAdImpression: (Placement) -> Unit,
        onAdDismissed: (Placement) -> Unit,
        onAdDisplayError: (Placement, DraraTixErrors) -> Unit
    ) = showAd(object : DraraTixRewardedShowListener {
        // invoke: a plain call here would reach this object's own member of the same name
        override fun onAdStarted(placement: Placement) = onAdStarted.invoke(placement)
        override fun onAdImpression(placement: Placement) = onAdImpression.invoke(placement)
        override fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int) {}
        override fun onAdClosed(placement: Placement, finished: Boolean) = onAdDismissed(placement)
        override fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors) =
            onAdDisplayError.invoke(placement, draraTixError)
    })

    companion object {
        const val AD_LIFETIME_MS = 60 * 60 * 1000L
    }
}

interface DraraTixRewardedShowListener {
    fun onAdStarted(placement: Placement)
    fun onAdImpression(placement: Placement)
    fun onAdRewarded(placement: Placement, rewardName: String, rewardValue: Int)
    fun onAdClosed(placement: Placement, finished: Boolean)
    fun onAdDisplayError(placement: Placement, draraTixError: DraraTixErrors)
}
