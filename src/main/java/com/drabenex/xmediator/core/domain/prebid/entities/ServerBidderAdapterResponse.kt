/*
 * Holds the params a server bidder adapter supplies for one bid request.
 */
package com.drabenex.xmediator.core.domain.prebid.entities

data class ServerBidderAdapterResponse(val serverParams: Map<String, Any?>)
