/*
 * Identifies one bid slot by its bid ID string alone.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

data class BidSlot(val bidID: String)
