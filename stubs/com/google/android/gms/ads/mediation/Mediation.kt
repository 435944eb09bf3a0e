// Stand-in for the Google Mobile Ads SDK's mediation API (com.google.android.gms.ads.mediation), which is not served:
// the adapter base class, the ad configurations it is handed and the callbacks it reports to, with only the members
// that the AdMob custom events call. The host (the Mobile Ads SDK) creates the configurations and callbacks.
package com.google.android.gms.ads.mediation

import android.content.Context
import android.os.Bundle
import android.view.View
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.VersionInfo

abstract class Adapter {
    abstract fun getSDKVersionInfo(): VersionInfo
    abstract fun getVersionInfo(): VersionInfo
    abstract fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfigurations: List<MediationConfiguration>
    )

    /** An adapter that serves no banners leaves this as is: the load fails. */
    open fun loadBannerAd(
        mediationBannerAdConfiguration: MediationBannerAdConfiguration,
        callback: MediationAdLoadCallback<MediationBannerAd?, MediationBannerAdCallback?>
    ) = callback.onFailure(0, "${javaClass.simpleName} does not load banner ads")

    open fun loadInterstitialAd(
        mediationInterstitialAdConfiguration: MediationInterstitialAdConfiguration,
        callback: MediationAdLoadCallback<MediationInterstitialAd, MediationInterstitialAdCallback>
    ) = callback.onFailure(0, "${javaClass.simpleName} does not load interstitial ads")
}

interface InitializationCompleteCallback {
    fun onInitializationSucceeded()
}

class MediationConfiguration

open class MediationAdConfiguration(
    val context: Context,
    val serverParameters: Bundle,
    private val taggedForChildDirectedTreatment: Int
) {
    fun taggedForChildDirectedTreatment(): Int = taggedForChildDirectedTreatment
}

class MediationBannerAdConfiguration(
    context: Context,
    serverParameters: Bundle,
    taggedForChildDirectedTreatment: Int,
    val adSize: AdSize
) : MediationAdConfiguration(context, serverParameters, taggedForChildDirectedTreatment)

class MediationInterstitialAdConfiguration(
    context: Context,
    serverParameters: Bundle,
    taggedForChildDirectedTreatment: Int
) : MediationAdConfiguration(context, serverParameters, taggedForChildDirectedTreatment)

interface MediationAdLoadCallback<MediationAdT, MediationAdCallbackT> {
    fun onSuccess(mediationAd: MediationAdT): MediationAdCallbackT
    fun onFailure(errorCode: Int, message: String)
}

interface MediationBannerAd {
    fun getView(): View
}

interface MediationBannerAdCallback {
    fun onAdOpened()
    fun reportAdImpression()
    fun reportAdClicked()
    fun onAdLeftApplication()
    fun onAdClosed()
}

interface MediationInterstitialAd {
    fun showAd(context: Context)
}

interface MediationInterstitialAdCallback {
    fun onAdOpened()
    fun reportAdImpression()
    fun onAdFailedToShow(errorCode: Int, message: String)
    fun onAdClosed()
}
