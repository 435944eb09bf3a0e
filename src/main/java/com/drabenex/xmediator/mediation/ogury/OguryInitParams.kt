/*
 * Validates the Ogury init configuration: createFrom reads the asset key from an optional map and
 * wraps it in OguryInitParams, or returns InvalidConfiguration.
 */
package com.drabenex.xmediator.mediation.ogury

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

internal data class OguryInitParams(
    val assetKey: String,
) {
    override fun toString(): String = "{assetKey: $assetKey}"

    companion object {
        fun createFrom(params: Map<String, String>?): Either<AdapterLoadError.InvalidConfiguration, OguryInitParams> {
            val assetKey = params?.get("asset_key")
            // A null map, a missing key, or a key that is empty or only whitespace such as "  "
            // all fail.
            return if (assetKey != null && assetKey.isNotBlank()) {
                success(
                    OguryInitParams(
                        assetKey = assetKey
                    )
                )
            } else {
                error(AdapterLoadError.InvalidConfiguration)
            }
        }
    }
}
