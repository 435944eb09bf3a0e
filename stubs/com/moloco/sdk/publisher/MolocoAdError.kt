// Stand-in for the Moloco SDK's ad, error and listener types (not served by any registry).
package com.moloco.sdk.publisher

class MolocoAd(val adUnitId: String)

class MolocoAdError(val adUnitId: String, val errorType: ErrorType, val description: String) {

    enum class ErrorType { AD_LOAD_FAILED, AD_SHOW_ERROR_NOT_LOADED }

    enum class AdCreateError(val errorCode: Int, val description: String) {
        SDK_NOT_INITIALIZED(1001, "Moloco SDK is not initialized"),
        INVALID_AD_UNIT_ID(1002, "Ad unit id is blank"),
    }
}

interface AdLoad {
    interface Listener {
        fun onAdLoadSuccess(molocoAd: MolocoAd)
        fun onAdLoadFailed(molocoAdError: MolocoAdError)
    }
}

interface AdShowListener {
    fun onAdShowSuccess(molocoAd: MolocoAd)
    fun onAdShowFailed(molocoAdError: MolocoAdError)
    fun onAdClicked(molocoAd: MolocoAd)
    fun onAdHidden(molocoAd: MolocoAd)
}

interface BannerAdShowListener : AdShowListener

interface InterstitialAdShowListener : AdShowListener

interface RewardedInterstitialAdShowListener : AdShowListener {
    fun onRewardedVideoStarted(molocoAd: MolocoAd)
    fun onRewardedVideoCompleted(molocoAd: MolocoAd)
    fun onUserRewarded(molocoAd: MolocoAd)
}
