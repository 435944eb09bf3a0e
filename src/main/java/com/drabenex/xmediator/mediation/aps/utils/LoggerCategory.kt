/*
 * Exposes the NW-APS log category as Category.Aps and maps ad types to log tags, with REWARDED
 * mapped to Video and unlisted types mapped to null.
 */
package com.drabenex.xmediator.mediation.aps.utils

import com.drabenex.xmediator.core.domain.waterfall.entities.request.AdType
import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-APS")

internal val Category.Companion.Aps
    get() = logCategory

internal fun AdType.toLogTag() = when (this) {
    AdType.BANNER -> "Banner"
    AdType.INTERSTITIAL -> "Interstitial"
    AdType.REWARDED -> "Video"
    else -> null
}
