// Stand-in for the Ogury SDK's entry point (com.ogury.sdk): start with an asset key and the privacy
// settings, kept in memory. No ad network is contacted.
package com.ogury.sdk

import android.content.Context
import com.ogury.core.OguryError

interface OguryOnStartListener {
    fun onStarted()
    fun onFailed(oguryError: OguryError)
}

object Ogury {
    private val assetKeyPattern = Regex("[A-Za-z0-9_-]+")

    /** The asset key of the last successful start; null while the SDK is not started. */
    @Volatile
    internal var assetKey: String? = null
        private set
    internal val privacyData = mutableMapOf<String, Boolean>()
    internal var childPrivacy = 0
        private set

    @JvmStatic
    fun setPrivacyData(context: Context, key: String, value: Boolean) {
        privacyData[key] = value
    }

    @JvmStatic
    fun applyChildPrivacy(childPrivacyTreatment: Int) {
        childPrivacy = childPrivacyTreatment
    }

    /**
     * A well-formed asset key (letters, digits, '-' and '_') starts the SDK; any other fails and
     * leaves it not started. The listener is called at once on the caller's thread.
     */
    @JvmStatic
    fun start(context: Context, assetKey: String, listener: OguryOnStartListener) {
        if (!assetKeyPattern.matches(assetKey)) {
            this.assetKey = null
            listener.onFailed(OguryError(OguryError.INVALID_ASSET_KEY, "invalid asset key '$assetKey'"))
        } else {
            this.assetKey = assetKey
            listener.onStarted()
        }
    }
}
