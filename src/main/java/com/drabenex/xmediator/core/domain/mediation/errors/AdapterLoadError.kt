package com.drabenex.xmediator.core.domain.mediation.errors

sealed class AdapterLoadError {
    /**
     * The params given to an adapter or network miss a required value.
     */
    object InvalidConfiguration : AdapterLoadError() {
        override fun toString() = "InvalidConfiguration"
    }

    /**
     * The network's SDK could not be started.
     */
    object Initialization : AdapterLoadError() {
        override fun toString() = "Initialization"
    }

    /**
     * A load or request failed: the network's numeric code, its error name and a description,
     * each optional.
     */
    data class RequestFailed(
        val code: Int? = null,
        val message: String? = null,
        val details: String? = null
    ) : AdapterLoadError()
}
