// Stand-in for the Moloco SDK's banner view (not served by any registry). A non-blank bid response loads; the banner
// shows when attached to a window, reports a tap as a click and is hidden when detached.
package com.moloco.sdk.publisher

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.FrameLayout

class Banner(context: Context, adUnitId: String, val widthDp: Int, val heightDp: Int) : FrameLayout(context) {
    private val ad = MolocoAd(adUnitId)
    private val main = Handler(Looper.getMainLooper())
    private var showListener: BannerAdShowListener? = null
    private var shown = false

    var isLoaded = false
        private set

    init {
        val density = context.resources.displayMetrics.density
        minimumWidth = (widthDp * density).toInt()
        minimumHeight = (heightDp * density).toInt()
        setOnClickListener { showListener?.onAdClicked(ad) }
    }

    fun load(bidResponse: String?, listener: AdLoad.Listener?) = main.post {
        isLoaded = !bidResponse.isNullOrBlank()
        if (isLoaded) listener?.onAdLoadSuccess(ad)
        else listener?.onAdLoadFailed(MolocoAdError(ad.adUnitId, MolocoAdError.ErrorType.AD_LOAD_FAILED, "No bid response to render"))
    }

    fun setAdShowListener(listener: BannerAdShowListener?) {
        showListener = listener
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        shown = isLoaded
        if (shown) showListener?.onAdShowSuccess(ad)
        else showListener?.onAdShowFailed(MolocoAdError(ad.adUnitId, MolocoAdError.ErrorType.AD_SHOW_ERROR_NOT_LOADED, "No loaded ad to show"))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (shown) showListener?.onAdHidden(ad)
        shown = false
    }

    fun destroy() {
        showListener = null
        isLoaded = false
    }
}
