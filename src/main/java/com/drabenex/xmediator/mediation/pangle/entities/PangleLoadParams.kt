/*
 * Builds Pangle per-ad load settings from a raw params map, requiring a non-blank placement id and
 * attaching the consent parsed from the same map. Any other placement value logs the whole map and
 * yields InvalidConfiguration.
 */
package com.drabenex.xmediator.mediation.pangle.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangle

data class PangleLoadParams(
    val placementId: String,
    val consent: Consent
) {

    companion object {
        fun createFrom(params: Map<String, Any>): Either<AdapterLoadError, PangleLoadParams> {
            // A placement id stored as a number rather than a String becomes null here and is
            // rejected below.
            val placementId: String? = params["placement_id"] as? String
            val consent: Consent = Consent.createFrom(params)

            // Consent is parsed before this check even though it is discarded on failure.
            return if (!placementId.isNullOrBlank()) {
                success(PangleLoadParams(placementId, consent))
            } else {
                XMediatorLogger.error(Category.pangle) { "PangleLoadParams: error on $params" }
                error(AdapterLoadError.InvalidConfiguration)
            }
        }
    }
}
