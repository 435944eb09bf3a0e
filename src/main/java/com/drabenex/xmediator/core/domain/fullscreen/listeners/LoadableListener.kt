/*
 * Callbacks ending an adapter's load: onLoaded, with default empty info, or onFailedToLoad.
 */
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

interface LoadableListener {
    fun onLoaded(info: AdapterLoadInfo = AdapterLoadInfo())
    fun onFailedToLoad(error: AdapterLoadError)
}
