// Stand-in for the Amazon DTB SDK's ad size (not served by any registry): a slot's size and its pub settings.
package com.amazon.device.ads

import org.json.JSONObject

open class DTBAdSize(val width: Int, val height: Int, val slotUUID: String) {
    var pubSettings: JSONObject? = null
        private set

    fun setPubSettings(settings: JSONObject) {
        pubSettings = settings
    }

    /** Full screen: no fixed size. */
    class DTBInterstitialAdSize(slotUUID: String) : DTBAdSize(0, 0, slotUUID)

    class DTBVideo(width: Int, height: Int, slotUUID: String) : DTBAdSize(width, height, slotUUID)
}
