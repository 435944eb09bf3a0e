// Stand-in for the Ogury SDK's fullscreen ads (com.ogury.ad): an ad loads when the SDK is started and
// the ad unit is not blank, shows once (impression, reward for rewarded ads, close) and must be loaded
// again to show again. No ad network is contacted.
package com.ogury.ad

import android.content.Context
import com.ogury.sdk.Ogury

/**
 * Both ad classes share loadError and noAdLoaded, so they fail alike: a load before Ogury.start
 * succeeds gives SDK_NOT_STARTED, a blank ad unit gives INVALID_AD_UNIT, and a show without a
 * fresh load reports NO_AD_LOADED. Every callback runs at once on the caller's thread, since
 * nothing is posted.
 */
class OguryAdError(val code: Int, override val message: String, val type: Type) : Exception(message) {
    enum class Type { LOAD_ERROR, SHOW_ERROR }

    companion object {
        const val SDK_NOT_STARTED = 2000
        const val INVALID_AD_UNIT = 2001
        const val NO_AD_LOADED = 2100
    }
}

class OguryReward(val name: String, val value: String)

interface OguryInterstitialAdListener {
    fun onAdLoaded(interstitialAd: OguryInterstitialAd)
    fun onAdClicked(interstitialAd: OguryInterstitialAd)
    fun onAdClosed(interstitialAd: OguryInterstitialAd)
    fun onAdImpression(interstitialAd: OguryInterstitialAd)
    fun onAdError(interstitialAd: OguryInterstitialAd, error: OguryAdError)
}

interface OguryRewardedAdListener {
    fun onAdLoaded(rewardedAd: OguryRewardedAd)
    fun onAdClicked(rewardedAd: OguryRewardedAd)
    fun onAdClosed(rewardedAd: OguryRewardedAd)
    fun onAdImpression(rewardedAd: OguryRewardedAd)
    fun onAdRewarded(ad: OguryRewardedAd, reward: OguryReward)
    fun onAdError(rewardedAd: OguryRewardedAd, error: OguryAdError)
}

/** The load error for this ad unit, or null when it fills. */
private fun loadError(adUnitId: String): OguryAdError? = when {
    Ogury.assetKey == null -> OguryAdError(OguryAdError.SDK_NOT_STARTED, "SDK not started", OguryAdError.Type.LOAD_ERROR)
    adUnitId.isBlank() -> OguryAdError(OguryAdError.INVALID_AD_UNIT, "ad unit is blank", OguryAdError.Type.LOAD_ERROR)
    else -> null
}

private fun noAdLoaded() = OguryAdError(OguryAdError.NO_AD_LOADED, "no ad loaded", OguryAdError.Type.SHOW_ERROR)

class OguryInterstitialAd(private val context: Context, private val adUnitId: String) {
    private var listener: OguryInterstitialAdListener? = null
    private var loaded = false

    fun setListener(listener: OguryInterstitialAdListener?) {
        this.listener = listener
    }

    fun isLoaded(): Boolean = loaded

    fun load() {
        val error = loadError(adUnitId)
        loaded = error == null
        if (error == null) listener?.onAdLoaded(this) else listener?.onAdError(this, error)
    }

    fun show() {
        if (!loaded) return run { listener?.onAdError(this, noAdLoaded()) }
        loaded = false
        listener?.onAdImpression(this)
        listener?.onAdClosed(this)
    }
}

class OguryRewardedAd(private val context: Context, private val adUnitId: String) {
    var listener: OguryRewardedAdListener? = null
    var isLoaded = false
        private set

    fun load() {
        val error = loadError(adUnitId)
        isLoaded = error == null
        if (error == null) listener?.onAdLoaded(this) else listener?.onAdError(this, error)
    }

    fun show() {
        if (!isLoaded) return run { listener?.onAdError(this, noAdLoaded()) }
        isLoaded = false
        listener?.onAdImpression(this)
        listener?.onAdRewarded(this, OguryReward("reward", "1"))
        listener?.onAdClosed(this)
    }
}
