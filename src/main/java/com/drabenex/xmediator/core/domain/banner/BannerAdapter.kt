package com.drabenex.xmediator.core.domain.banner

import android.view.View
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * A banner of one network. After load, view holds the banner that the mediator places on screen.
 */
interface BannerAdapter {
    var view: View?
    var loadListener: LoadableListener?
    var showListener: AdapterShowListener?
    var networkImpressionAware: Boolean

    fun load()
    fun destroy()
}
