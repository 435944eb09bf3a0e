package io.tormera.sdk

import java.util.concurrent.CopyOnWriteArrayList

/**
 * The AdManager the SDK creates. Shows pass the access policy before they reach the presenter;
 * a refused one, like one that fails later, is reported as a ShowError to its callback and to the
 * listeners. Tracked analytic events go to every listener. Stored ads are read and removed through
 * the store.
 */
internal class AdManagerImpl(
    private val accessPolicy: AdAccessPolicy,
    private val store: AdStore,
    private val presenter: AdPresenter,
    private val logger: Logger = Logger(AdManagerImpl::class),
) : AdManager {
    private val listeners = CopyOnWriteArrayList<AdListener>()

    @Volatile
    private var destroyed = false

    override fun addListener(adListener: AdListener) {
        listeners.addIfAbsent(adListener)
    }

    override fun removeListener(adListener: AdListener) {
        listeners.remove(adListener)
    }

    override fun trackEvent(event: AnalyticEventMeta) {
        logger.d("trackEvent: ${event.name} ${event.payload} ${event.stringListPayload}")
        listeners.forEach { it.onEvent(event) }
    }

    override suspend fun loadAds(): List<AdItem> = store.loadAds()

    override suspend fun removeAdsById(ids: List<String>) = store.removeAdsById(ids)

    override fun showAd(adPlacement: AdPlacement, adConfig: AdConfig, adOptions: AdOptions?, adCallback: AdCallback?, priority: Priority?) =
        show(adConfig.type, adPlacement, null, adCallback) {
            ShowRequest(adPlacement, adConfig, null, adOptions, null, adCallback, priority)
        }

    override fun showAdWithOptions(adPlacement: AdPlacement, adListener: AdListener?, adOptions: AdOptions?, priority: Priority?) =
        show(AdType.INTERSTITIAL, adPlacement, adListener, null) {
            ShowRequest(adPlacement, null, null, adOptions, adListener, null, priority)
        }

    /** [rewardId] is the reward id of the rewarded ad built from [adSession]. */
    override fun showAdWithPlacement(
        adPlacement: AdPlacement, adListener: AdListener?, adSession: AdSession, rewardId: String,
        adOptions: AdOptions?, adCallback: AdCallback?, priority: Priority?
    ) = show(AdType.REWARDED, adPlacement, adListener, adCallback) {
        ShowRequest(adPlacement, null, RewardAd(rewardId, adSession), adOptions, adListener, adCallback, priority)
    }

    /** Drops every listener. */
    override fun reset() {
        listeners.clear()
    }

    /** Resets; later shows fail with NOT_INITIALIZED. */
    override fun destroy() {
        destroyed = true
        reset()
    }

    /** Tells the request's callback, its listener and every listener of this manager that its show failed. */
    fun failShow(request: ShowRequest, error: ShowError) = failShow(request.placement, request.listener, request.callback, error)

    private fun failShow(placement: AdPlacement, listener: AdListener?, callback: AdCallback?, error: ShowError) {
        logger.w("show ${placement.name} failed: ${error.type} ${error.message}")
        callback?.onShowError(error)
        (listeners + listOfNotNull(listener)).distinct().forEach { it.onShowError(placement, error) }
    }

    private fun show(type: AdType, placement: AdPlacement, listener: AdListener?, callback: AdCallback?, request: () -> ShowRequest) {
        val error = if (destroyed) {
            ShowError(ShowError.Type.NOT_INITIALIZED)
        } else {
            accessPolicy.checkAccess(type).mapCatching { presenter.present(request()) }.exceptionOrNull()
        } ?: return
        failShow(placement, listener, callback, error as? ShowError ?: ShowError(ShowError.Type.INTERNAL_ERROR, error.message))
    }
}
