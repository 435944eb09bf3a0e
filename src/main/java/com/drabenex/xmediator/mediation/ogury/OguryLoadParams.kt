/*
 * Validates per-load Ogury settings. createFrom requires a non-blank ad unit id and reads an
 * optional test flag, returning OguryLoadParams or InvalidConfiguration.
 */
package com.drabenex.xmediator.mediation.ogury

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class OguryLoadParams(
    val adunitId: String,
    val test: Boolean
) {
    companion object {
        fun createFrom(params: Map<String, String>): Either<AdapterLoadError.InvalidConfiguration, OguryLoadParams> {
            val adunitId = params["adunit_id"]
            // A missing flag means false. String.toBoolean is true only for "true", ignoring case,
            // so "yes" or "1" also give false.
            val test = params["test"]?.toBoolean() ?: false

            return if (adunitId != null && adunitId.isNotBlank()) {
                success(
                    OguryLoadParams(
                        adunitId = adunitId,
                        test = test
                    )
                )
            } else {
                error(AdapterLoadError.InvalidConfiguration)
            }
        }
    }
}
