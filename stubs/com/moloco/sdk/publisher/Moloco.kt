// Stand-in for the Moloco SDK entry point (not served by any registry). Contacts no network: initialization,
// the bid token and ad creation follow from the input they get; load and show results are posted to the main looper.
package com.moloco.sdk.publisher

import android.content.Context
import android.util.Base64
import com.moloco.sdk.publisher.init.MolocoInitParams
import com.moloco.sdk.publisher.privacy.MolocoPrivacy

enum class Initialization { SUCCESS, FAILURE }

class MolocoInitStatus(val initialization: Initialization, val description: String)

class MediationInfo(val name: String)

object Moloco {
    private var initParams: MolocoInitParams? = null

    fun isInitialized(): Boolean = initParams != null

    /** A blank app key fails; any other starts the SDK. */
    fun initialize(params: MolocoInitParams, listener: (MolocoInitStatus) -> Unit) {
        if (params.appKey.isBlank()) {
            listener(MolocoInitStatus(Initialization.FAILURE, "App key is blank"))
        } else {
            initParams = params
            listener(MolocoInitStatus(Initialization.SUCCESS, "Initialized with app key ${params.appKey}"))
        }
    }

    /** Known only after initialization, for a named mediation. Never contacted by the stand-in. */
    fun getBidRequestEndpoint(): String? =
        initParams?.mediationInfo?.name?.takeIf { it.isNotBlank() }?.let { "moloco-stand-in://bid/$it" }

    /**
     * The token encodes app key, package and privacy settings; it is empty for a child-directed user, who is not
     * bid for.
     */
    fun getBidToken(context: Context, listener: (String, MolocoAdError.AdCreateError?) -> Unit) {
        val params = initParams ?: return listener("", MolocoAdError.AdCreateError.SDK_NOT_INITIALIZED)
        val privacy = MolocoPrivacy.privacySettings
        if (privacy.isAgeRestrictedUser == true) return listener("", null)
        val raw = "${params.appKey}|${context.packageName}|${privacy.isUserConsent}|${privacy.isDoNotSell}"
        listener(Base64.encodeToString(raw.toByteArray(), Base64.NO_WRAP), null)
    }

    fun createBanner(adUnitId: String, watermark: String?, callback: (Banner?, MolocoAdError.AdCreateError?) -> Unit) =
        create(adUnitId, callback) { Banner(it, adUnitId, 320, 50) }

    fun createBannerTablet(adUnitId: String, watermark: String?, callback: (Banner?, MolocoAdError.AdCreateError?) -> Unit) =
        create(adUnitId, callback) { Banner(it, adUnitId, 728, 90) }

    fun createMREC(adUnitId: String, watermark: String?, callback: (Banner?, MolocoAdError.AdCreateError?) -> Unit) =
        create(adUnitId, callback) { Banner(it, adUnitId, 300, 250) }

    fun createInterstitial(adUnitId: String, watermark: String?, callback: (InterstitialAd?, MolocoAdError.AdCreateError?) -> Unit) =
        create(adUnitId, callback) { InterstitialAd(adUnitId) }

    fun createRewardedInterstitial(
        adUnitId: String,
        watermark: String?,
        callback: (RewardedInterstitialAd?, MolocoAdError.AdCreateError?) -> Unit
    ) = create(adUnitId, callback) { RewardedInterstitialAd(adUnitId) }

    private fun <T> create(adUnitId: String, callback: (T?, MolocoAdError.AdCreateError?) -> Unit, make: (Context) -> T) {
        val params = initParams
        when {
            params == null -> callback(null, MolocoAdError.AdCreateError.SDK_NOT_INITIALIZED)
            adUnitId.isBlank() -> callback(null, MolocoAdError.AdCreateError.INVALID_AD_UNIT_ID)
            else -> callback(make(params.context), null)
        }
    }
}
