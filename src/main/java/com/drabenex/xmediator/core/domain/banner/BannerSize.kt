package com.drabenex.xmediator.core.domain.banner

/**
 * Banner sizes in dp.
 */
enum class BannerSize(val width: Int, val height: Int) {
    Phone(320, 50),
    Tablet(728, 90),
    Mrec(300, 250)
}
