/*
 * Keeps one APS ad response per slot id in a concurrent map; get reads an entry and leaves it in
 * place, and put replaces any earlier response for that slot.
 */
package com.drabenex.xmediator.mediation.aps.utils

import com.amazon.device.ads.DTBAdResponse
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import java.util.concurrent.ConcurrentHashMap

class AdCache {

    private val dtbAdResponseMap = ConcurrentHashMap<String, DTBAdResponse>()

    fun get(slotId: String): DTBAdResponse? =
        dtbAdResponseMap[slotId]?.also {
            XMediatorLogger.info(Category.Aps) { "AdCache returning cached ad result for $slotId" }
        }

    fun pull(slotId: String): DTBAdResponse? {
        XMediatorLogger.info(Category.Aps) { "AdCache pulling ad result for $slotId"}
        // The entry is removed, so a second pull for the same slot returns null until put runs
        // again.
        return dtbAdResponseMap.remove(slotId)
    }

    fun put(slotId: String, ad: DTBAdResponse) {
        XMediatorLogger.info(Category.Aps) { "AdCache storing ad result for $slotId"}
        dtbAdResponseMap[slotId] = ad
    }
}
