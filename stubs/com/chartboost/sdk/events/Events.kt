// Stand-in for the Chartboost SDK's ad events and errors (not served by any registry).
package com.chartboost.sdk.events

import com.chartboost.sdk.ads.Interstitial

class CacheEvent(val ad: Interstitial)
class ShowEvent(val ad: Interstitial)
class ImpressionEvent(val ad: Interstitial)
class ClickEvent(val ad: Interstitial)
class DismissEvent(val ad: Interstitial)

class CacheError(val code: Code, val exception: Exception?) {
    enum class Code { INVALID_LOCATION }
}

class ShowError(val code: Code, val exception: Exception?) {
    enum class Code { NO_CACHED_AD }
}

class ClickError(val code: Code, val exception: Exception?) {
    enum class Code { AD_NOT_SHOWN }
}
