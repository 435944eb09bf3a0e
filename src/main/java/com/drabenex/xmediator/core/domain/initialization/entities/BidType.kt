/*
 * The two kinds of bid: MRAID creatives and video.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

enum class BidType {
    MRAID,
    VIDEO
}
