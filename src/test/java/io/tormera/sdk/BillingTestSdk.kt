package io.tormera.sdk

import kotlinx.coroutines.Dispatchers
import org.robolectric.RuntimeEnvironment

/** The SDK's billing parts as it joins them, with the events its AdManager tracks. */
internal class BillingTestSdk {
    val breathMonitor = BreathMonitor()
    val adManager = AdManagerImpl(OnlineAdAccessPolicy(breathMonitor, Logger("Access")), object : AdStore {
        override suspend fun loadAds() = emptyList<AdItem>()
        override suspend fun removeAdsById(ids: List<String>) {}
    }, AdPresenter {})
    val events = mutableListOf<AnalyticEventMeta>()
    val storage = PurchaseStorage()
    val processor = StateProcessor(RuntimeEnvironment.getApplication(), breathMonitor, storage, adManager, Logger("State"), Dispatchers.Unconfined)
    val manager = PlayBillingManager(RuntimeEnvironment.getApplication(), breathMonitor, processor, adManager, Logger("Billing"), Dispatchers.Unconfined)

    init {
        adManager.addListener(object : AdListener {
            override fun onEvent(event: AnalyticEventMeta) {
                events += event
            }
        })
    }
}
