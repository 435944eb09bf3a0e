package com.drabenex.xmediator.core.domain.prebid.adapters

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * A network that takes part in server-side bidding, with one bidder adapter per ad format.
 */
interface ServerBidderNetwork {
    fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>
    fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>
    fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter>
}
