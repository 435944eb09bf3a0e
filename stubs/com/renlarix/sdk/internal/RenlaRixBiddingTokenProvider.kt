// Stand-in for the RenlaRix ads SDK (not served): bidding tokens. A token is built from the
// request, the app key and the app's package, with a sequence number, so each call gives a new one.
package com.renlarix.sdk.internal

import android.content.Context
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.RenlaRixPrivacyPreferences
import com.renlarix.sdk.postToMain
import java.util.Base64

data class RenlaRixBiddingTokenRequest(
    val privacyPreferences: RenlaRixPrivacyPreferences,
    val testMode: Boolean
)

interface TokenGeneratorListener {
    fun onTokenGenerated(token: String)
    fun onTokenGenerationFailed(error: String)
}

object RenlaRixBiddingTokenProvider {
    private var sequence = 0

    @JvmStatic
    fun getToken(request: RenlaRixBiddingTokenRequest, context: Context, listener: TokenGeneratorListener) {
        val appKey = RenlaRix.initializedAppKey
        val raw = "$appKey|${context.packageName}|test=${request.testMode}|" +
            "${request.privacyPreferences.usPrivacyConsentString}|${++sequence}"
        postToMain {
            if (appKey == null) {
                listener.onTokenGenerationFailed("SDK not initialized")
            } else {
                listener.onTokenGenerated(Base64.getUrlEncoder().withoutPadding().encodeToString(raw.toByteArray()))
            }
        }
    }
}
