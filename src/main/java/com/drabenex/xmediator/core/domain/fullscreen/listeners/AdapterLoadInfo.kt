package com.drabenex.xmediator.core.domain.fullscreen.listeners

/**
 * What an adapter reports with a successful load, e.g. "reported_ecpm" in extras.
 */
data class AdapterLoadInfo(
    val creativeId: String? = null,
    val extras: Map<String, Any?> = emptyMap()
)
