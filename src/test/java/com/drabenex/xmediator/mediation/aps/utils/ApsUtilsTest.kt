/*
 * Checks this package's helpers under Robolectric. The ad cache's get keeps an entry while pull
 * removes it, and the banner, interstitial and video sizes follow the format and orientation. The
 * do-not-sell flag sets the us_privacy setting, and the extras text picks the bidder id by bid
 * type.
 */
package com.drabenex.xmediator.mediation.aps.utils

import com.amazon.device.ads.DTBAdResponse
import com.amazon.device.ads.DTBAdSize
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.consent.ConsentConfiguration
import com.drabenex.xmediator.core.domain.initialization.entities.BidSlot
import com.drabenex.xmediator.core.domain.initialization.entities.BidType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class ApsUtilsTest {
    private val slot = BidSlot("slot-1")
    /**
     * The first map holds the display bidder id and the second holds the given video bidder id,
     * both under the same key.
     */
    private fun response(video: String) = DTBAdResponse(
        "bid-1", "crid-1", mapOf("amznp" to listOf("display-bidder")), mapOf("amznp" to video)
    )

    @Test
    fun adCacheGetKeepsAndPullRemoves() {
        val cache = AdCache()
        // The video id does not matter here, because the test compares identity only.
        val first = response("")
        cache.put("slot-1", first)
        assertSame(first, cache.get("slot-1"))
        assertSame(first, cache.pull("slot-1"))
        assertNull(cache.get("slot-1"))
        // Pulling an already emptied slot gives null rather than throwing.
        assertNull(cache.pull("slot-1"))
    }

    @Test
    @Config(qualifiers = "port")
    fun sizesFollowFormatAndOrientation() {
        // Mrec maps to 300x250 and keeps the slot id.
        val banner = getBannerSize(BannerSize.Mrec, slot)
        assertEquals(listOf(300, 250, "slot-1"), listOf(banner.width, banner.height, banner.slotUUID))
        assertEquals("slot-1", (getInterstitialSize(slot) as DTBAdSize.DTBInterstitialAdSize).slotUUID)
        val app = RuntimeEnvironment.getApplication()
        // The portrait qualifier gives 390x640. After the switch to land, the sides swap to
        // 640x390.
        assertEquals(390 to 640, getVideoSize(app, slot).run { width to height })
        RuntimeEnvironment.setQualifiers("land")
        assertEquals(640 to 390, getVideoSize(app, slot).run { width to height })
        // With a null context, the size equals the landscape result here.
        assertEquals(640 to 390, getVideoSize(null, slot).run { width to height })
    }

    @Test
    fun doNotSellSetsUsPrivacy() {
        val sizes = listOf(true, false, null).map { dns ->
            DTBAdSize(320, 50, "slot-1").apply { setConsentConfiguration(ConsentConfiguration(dns)) }
        }
        // true gives Y, false gives N, and null sets no us_privacy value.
        assertEquals(listOf("1-Y-", "1-N-", null), sizes.map { it.pubSettings?.getString("us_privacy") })
    }

    @Test
    fun extrasReadBidderIdByBidType() {
        val prefix = "slotId: slot-1 | bidId: bid-1 | creativeId: crid-1 | hashedBidderId:"
        assertEquals("$prefix display-bidder", response("video-bidder").toExtras("slot-1", BidType.MRAID))
        assertEquals("$prefix video-bidder", response("video-bidder").toExtras("slot-1", BidType.VIDEO))
        // An empty video bidder id falls back to the display bidder, even for a VIDEO bid.
        assertEquals("$prefix display-bidder", response("").toExtras("slot-1", BidType.VIDEO))
    }
}
