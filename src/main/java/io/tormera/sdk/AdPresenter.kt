package io.tormera.sdk

/**
 * Plays an ad whose show the access policy allowed.
 */
fun interface AdPresenter {
    fun present(request: ShowRequest)
}

/**
 * One allowed show: the ad is [config] (showAd), [ad] (showAdWithPlacement) or, when both are
 * null, the one the presenter picks for [placement].
 */
data class ShowRequest(
    val placement: AdPlacement,
    val config: AdConfig?,
    val ad: RewardAd?,
    val options: AdOptions?,
    val listener: AdListener?,
    val callback: AdCallback?,
    val priority: Priority?,
)
