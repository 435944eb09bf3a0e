package com.weldedor.xmediator.mediation.mobile_fuse

/**
 * What a RenlaRix fullscreen adapter loads: the placement, the bid payload when the ad was won in
 * a server-side auction (null for a plain load), and whether test ads are requested.
 */
data class RenlaRixLoadParams(
    val placementId: String,
    val biddingToken: String?,
    val testMode: Boolean
)
