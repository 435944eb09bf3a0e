/*
 * Builds Pangle init settings from a raw params map, requiring a non-blank app id and reading a
 * debug flag and consent alongside it. A missing, non-String or blank app id logs the whole map
 * and yields InvalidConfiguration.
 */
package com.drabenex.xmediator.mediation.pangle.entities

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.pangle.utils.pangle

data class PangleInitParams(
    val appId: String,
    val debug: Boolean,
    val consent: Consent
) {

    companion object {
        fun createFrom(params: Map<String, Any>): Either<AdapterLoadError, PangleInitParams> {
            val appId: String? = params["app_id"] as? String
            // The value is stringified before parsing, so Boolean true or "TRUE" give true, while
            // "1" or a missing key ("null") give false.
            val debug: Boolean = "${params["test"]}".toBoolean()
            val consent: Consent = Consent.createFrom(params)

            // A non-String app_id becomes null through the safe cast, so it fails here just like
            // "" or "   ".
            return if (!appId.isNullOrBlank()) {
                success(PangleInitParams(appId, debug, consent))
            } else {
                XMediatorLogger.error(Category.pangle) { "PangleInitParams: error on $params" }
                error(AdapterLoadError.InvalidConfiguration)
            }
        }
    }
}
