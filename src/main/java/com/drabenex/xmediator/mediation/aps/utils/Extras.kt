/*
 * Turns an APS ad response into one pipe-separated line with the slot id, bid id, creative id and
 * hashed bidder id. The hashed bidder id is read from the response's custom params, and the bid
 * type decides which params are read.
 */
package com.drabenex.xmediator.mediation.aps.utils

import com.amazon.device.ads.DTBAdResponse
import com.drabenex.xmediator.core.domain.initialization.entities.BidType

fun DTBAdResponse.toExtras(slotId: String, bidType: BidType): String {
    class Extras(
        val bidId: String?,
        val hashedBidderId: String?,
        val creativeId: String?,
    ) {
        override fun toString(): String {
            return "slotId: ${slotId} | bidId: $bidId | creativeId: $creativeId | hashedBidderId: $hashedBidderId"
        }
    }

    // Video params hold the id as a plain string, display params as a list
    fun extractHashedBidderId(): String? =
        when (bidType) {
            // MRAID reads only the display params and takes the first list entry; other types use
            // the video value unless it is missing or empty, and then fall back to the display
            // list.
            BidType.MRAID -> (defaultDisplayAdsRequestCustomParams["amznp"] as List<String>?)?.first()
            else -> if ((defaultVideoAdsRequestCustomParams["amznp"] as CharSequence?).isNullOrEmpty()) {
                (defaultDisplayAdsRequestCustomParams["amznp"] as List<String>?)?.first()
            } else {
                defaultVideoAdsRequestCustomParams["amznp"] as String?
            }
        }

    return Extras(
        bidId = bidId,
        hashedBidderId = extractHashedBidderId(),
        creativeId = crid,
    ).toString()
}
