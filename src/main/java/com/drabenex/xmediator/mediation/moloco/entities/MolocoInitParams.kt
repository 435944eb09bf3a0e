/*
 * Turns a loosely typed parameter map into validated Moloco init settings, or an initialization
 * error. The create factory reads each key, parses the two flags from their string form and passes
 * the whole map to Consent.createFrom for consent.
 */
package com.drabenex.xmediator.mediation.moloco.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class MolocoInitParams(
    val appKey: String,
    val name: String,
    val version: String,
    val consent: Consent,
    val test: Boolean,
    val verbose: Boolean
) {
    companion object {
        fun create(params: Map<String, Any?>): Either<AdapterLoadError, MolocoInitParams> {
            val appKey = params["app_key"] as? String
            val bidMediationName = params["bid_mediation_name"] as? String
            val bidMediationVersion = params["bid_mediation_version"] as? String
            // Calling toString on a missing value yields "null", which toBoolean reads as false.
            // Only a value whose text is "true" in any case, such as Boolean true or "TRUE",
            // enables the flag.
            val testMode = params["test"].toString().toBoolean()
            val verboseMode = params["verbose"].toString().toBoolean()
            val consent = Consent.createFrom(params)

            return if (appKey != null && bidMediationName != null && bidMediationVersion != null) {
                success(
                    MolocoInitParams(
                        appKey,
                        bidMediationName,
                        bidMediationVersion,
                        consent,
                        testMode,
                        verboseMode
                    )
                )
            } else error(AdapterLoadError.Initialization)
        }
    }
}
