/*
 * Turns the untyped ad-load map into a typed value, returning InvalidConfiguration when the
 * placement id is missing, not a String, or blank.
 */
package com.drabenex.xmediator.mediation.draratix

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class DraraTixLoadParams(
    val placementId: String,
    val consent: Consent
) {

    companion object {

        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, DraraTixLoadParams> {
            val placementId = params["placement_id"] as? String
            val consent = Consent.createFrom(params)

            // Consent is parsed before this check, even when the result ends up being an error.
            return if (placementId.isNullOrBlank()) {
                AdapterLoadError.InvalidConfiguration.error()
            } else {
                DraraTixLoadParams(placementId, consent).success()
            }
        }
    }
}
