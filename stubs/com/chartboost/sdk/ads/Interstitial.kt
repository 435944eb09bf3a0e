// Stand-in for the Chartboost SDK's interstitial ad (not served by any registry). Contacts no network: a non-blank
// location caches, a cached ad shows once. Results are posted to the main looper. The ad on screen is onScreen:
// click() and close() are the user's tap and close.
package com.chartboost.sdk.ads

import android.os.Handler
import android.os.Looper
import com.chartboost.sdk.Mediation
import com.chartboost.sdk.callbacks.InterstitialCallback
import com.chartboost.sdk.events.CacheError
import com.chartboost.sdk.events.CacheEvent
import com.chartboost.sdk.events.ClickError
import com.chartboost.sdk.events.ClickEvent
import com.chartboost.sdk.events.DismissEvent
import com.chartboost.sdk.events.ImpressionEvent
import com.chartboost.sdk.events.ShowError
import com.chartboost.sdk.events.ShowEvent

class Interstitial(val location: String, private val callback: InterstitialCallback, val mediation: Mediation?) {
    private val main = Handler(Looper.getMainLooper())
    private var cached = false

    fun isCached(): Boolean = cached

    fun cache() {
        val error = if (location.isBlank()) CacheError(CacheError.Code.INVALID_LOCATION, IllegalArgumentException("Location is blank")) else null
        main.post {
            if (error == null) cached = true
            callback.onAdLoaded(CacheEvent(this), error)
        }
    }

    fun show() = main.post {
        callback.onAdRequestedToShow(ShowEvent(this))
        if (!cached) {
            callback.onAdShown(ShowEvent(this), ShowError(ShowError.Code.NO_CACHED_AD, IllegalStateException("Nothing cached")))
            return@post
        }
        cached = false
        onScreen = this
        callback.onAdShown(ShowEvent(this), null)
        callback.onImpressionRecorded(ImpressionEvent(this))
    }

    fun click() {
        val error = if (onScreen === this) null else ClickError(ClickError.Code.AD_NOT_SHOWN, null)
        callback.onAdClicked(ClickEvent(this), error)
    }

    fun close() {
        if (onScreen !== this) return
        onScreen = null
        callback.onAdDismiss(DismissEvent(this))
    }

    companion object {
        var onScreen: Interstitial? = null
            private set
    }
}
