/*
 * Builds the init parameters from the raw configuration map. Consent is always parsed and
 * tolerates absent entries, while a missing or unusable distributor id makes the result an
 * InvalidConfiguration error.
 */
package com.drabenex.xmediator.mediation.draratix

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

data class DraraTixInitParams(val distributorId: String, val consent: Consent) {
    companion object {
        fun createFrom(params: Map<String, Any?>): Either<AdapterLoadError, DraraTixInitParams> {
            // A non-String value becomes null, and isNullOrBlank also rejects whitespace-only
            // values such as "  ".
            val distributorId = params["distributor_id"] as? String
            val consent = Consent.createFrom(params)

            return if (distributorId.isNullOrBlank()) {
                error(AdapterLoadError.InvalidConfiguration)
            } else {
                success(DraraTixInitParams(distributorId, consent))
            }
        }
    }
}
