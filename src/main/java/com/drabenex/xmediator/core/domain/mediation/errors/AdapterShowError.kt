package com.drabenex.xmediator.core.domain.mediation.errors

sealed class AdapterShowError {
    /**
     * Showing failed: the network's numeric code, its error name and a description, each optional.
     */
    data class ShowFailed(
        val code: Int? = null,
        val message: String? = null,
        val details: String? = null
    ) : AdapterShowError()
}
