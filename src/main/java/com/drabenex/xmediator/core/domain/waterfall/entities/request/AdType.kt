/*
 * Ad formats that a waterfall request can ask for.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

enum class AdType {
    BANNER,
    INTERSTITIAL,
    REWARDED,
    APP_OPEN
}
