// Stand-in for the DraraTix SDK's banner view (com.draratix.android.sdk.banner), which is not served. Plain: no ad
// network is contacted. A load fills when the SDK is initialized, the placement name is not blank and the view is not
// destroyed. A filled banner reports opened and impression when first attached to a window, clicked and left
// application on a click, and closed when destroyed after it was opened.
package com.draratix.android.sdk.banner

import android.content.Context
import android.widget.FrameLayout
import com.draratix.android.sdk.core.DraraTix

class DraraTixBannerView(
    context: Context,
    val placementName: String,
    val bannerSize: DraraTixBannerSize
) : FrameLayout(context) {
    constructor(context: Context, bannerSize: DraraTixBannerSize, placementId: String) :
        this(context, placementId, bannerSize)

    private var listener: DraraTixBannerListener? = null
    private var loaded = false
    private var opened = false

    var isDestroyed = false
        private set

    fun setListener(listener: DraraTixBannerListener?) {
        this.listener = listener
    }

    fun loadAd(onResult: (Boolean) -> Unit) {
        loaded = !isDestroyed && DraraTix.isInitialized && placementName.isNotBlank()
        onResult(loaded)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (loaded && !opened) {
            opened = true
            listener?.onAdOpened(this)
            listener?.onAdImpression(this)
        }
    }

    override fun performClick(): Boolean {
        if (loaded) {
            listener?.onAdClicked(this)
            listener?.onAdLeftApplication(this)
        }
        return super.performClick()
    }

    fun destroy() {
        if (opened) listener?.onAdClosed(this)
        isDestroyed = true
        loaded = false
        opened = false
        listener = null
    }
}

interface DraraTixBannerListener {
    fun onAdOpened(view: DraraTixBannerView)
    fun onAdImpression(view: DraraTixBannerView)
    fun onAdClicked(view: DraraTixBannerView)
    fun onAdLeftApplication(view: DraraTixBannerView)
    fun onAdClosed(view: DraraTixBannerView)
}

sealed class DraraTixBannerSize(val width: Int, val height: Int) {
    object DraraTixAdSizeBanner : DraraTixBannerSize(320, 50)
    object DraraTixAdSizeLeaderboard : DraraTixBannerSize(728, 90)
    object DraraTixAdSizeMediumRectangle : DraraTixBannerSize(300, 250)
    class DraraTixAdSizeCustom(width: Int, height: Int) : DraraTixBannerSize(width, height)
}
