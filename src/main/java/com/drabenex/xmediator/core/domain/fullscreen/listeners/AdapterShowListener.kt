/*
 * Callbacks an adapter fires while its ad is shown: show, failure, click, impression, dismissal.
 */
package com.drabenex.xmediator.core.domain.fullscreen.listeners

import com.drabenex.xmediator.core.domain.mediation.errors.AdapterShowError

interface AdapterShowListener {
    fun onShowed()
    fun onFailedToShow(error: AdapterShowError)
    fun onClicked()
    fun onNetworkImpression()
    fun onDismissed()
}
