package com.drabenex.xmediator.core.domain.mediation.adapters

import android.app.Activity
import com.drabenex.xmediator.core.domain.fullscreen.listeners.AdapterShowListener
import com.drabenex.xmediator.core.domain.fullscreen.listeners.LoadableListener

/**
 * A fullscreen ad of one network. The mediator sets the listeners, then calls onLoad, onShowed
 * with the activity to show in, and onDestroy; the adapter reports back through the listeners.
 */
abstract class InterstitialAdapter {
    var loadListener: LoadableListener? = null
    var showListener: AdapterShowListener? = null

    abstract fun isReady(): Boolean
    abstract fun onLoad()
    abstract fun onShowed(activity: Activity)
    abstract fun onDestroy()
}
