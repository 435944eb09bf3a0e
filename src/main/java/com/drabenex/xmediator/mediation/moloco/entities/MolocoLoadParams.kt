package com.drabenex.xmediator.mediation.moloco.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class MolocoLoadParams(
    val placement: String,
    val bidResponse: String?
) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, MolocoLoadParams> {
            val placement = params["placement_id"] as? String
            // A missing, blank or non-String placement_id fails; the bid response is handed to Moloco as it is.
            return if (placement.isNullOrBlank()) {
                error(AdapterLoadError.InvalidConfiguration)
            } else {
                success(MolocoLoadParams(placement, params["bid_response"] as? String))
            }
        }
    }
}
