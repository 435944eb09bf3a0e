/*
 * Builds APS ad size requests from a bid slot. Banners use the caller's width and height,
 * interstitials use the interstitial size, and video picks 640x390 or 390x640 from the screen
 * orientation. setConsentConfiguration attaches a US privacy string only when the do-not-sell flag
 * is known.
 */
package com.drabenex.xmediator.mediation.aps.utils

import android.content.Context
import android.content.res.Configuration
import com.amazon.device.ads.DTBAdSize
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import org.json.JSONException
import org.json.JSONObject

// US privacy string with only the opt-out flag set
private fun createPrivacyObject(doNotSell: Boolean): JSONObject {
    val privacyObject = JSONObject()
    try {
        // True gives 1-Y- and false gives 1-N-; on a JSONException the error is logged and the
        // empty object is still returned.
        privacyObject.put("us_privacy", if (doNotSell) "1-Y-" else "1-N-")
    } catch (error: JSONException) {
        XMediatorLogger.error(Category.Aps) { "Failed to create privacy json object: ${error.message}" }
    }
    return privacyObject
}

fun getBannerSize(bannerSize: BannerSize, bidSlot: BidSlot): DTBAdSize {
    return DTBAdSize(bannerSize.width, bannerSize.height, bidSlot.bidID)
}

fun getInterstitialSize(bidSlot: BidSlot): DTBAdSize {
    return DTBAdSize.DTBInterstitialAdSize(bidSlot.bidID)
}

/**
 * A null context, or a null at any step of the chain, falls back to landscape, so video then asks
 * for 640 by 390.
 */
private fun getScreenOrientation(context: Context?) =
    context?.applicationContext?.resources?.configuration?.orientation ?: Configuration.ORIENTATION_LANDSCAPE

fun getVideoSize(context: Context?, bidSlot: BidSlot): DTBAdSize {
    val (width, height) = when (getScreenOrientation(context)) {
        Configuration.ORIENTATION_LANDSCAPE -> 640 to 390
        else -> 390 to 640
    }
    return DTBAdSize.DTBVideo(width, height, bidSlot.bidID)
}

fun DTBAdSize.setConsentConfiguration(consentConfiguration: ConsentConfiguration) {
    // A null doNotSell leaves the pub settings untouched.
    consentConfiguration.doNotSell?.let { dnsValue ->
        setPubSettings(createPrivacyObject(dnsValue))
    }
}
