package io.tormera.sdk

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Joins the Tormera billing parts as the SDK does (StateProcessor as PlayBillingManager's purchase
 * listener, both reporting to the AdManager) over the unpaid Play Billing stand-in, and prints
 * each step's result and every event the AdManager tracks.
 */
@RunWith(RobolectricTestRunner::class)
class TormeraBillingExample {
    @Test
    fun run() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        val breathMonitor = BreathMonitor()
        // Ads are not shown here, so the AdManager gets an empty ad store and a presenter that shows nothing.
        val adManager = AdManagerImpl(OnlineAdAccessPolicy(breathMonitor, Logger("Access")), object : AdStore {
            override suspend fun loadAds() = emptyList<AdItem>()
            override suspend fun removeAdsById(ids: List<String>) {}
        }, AdPresenter {})
        adManager.addListener(object : AdListener {
            override fun onEvent(event: AnalyticEventMeta) = println("  event sent: ${event.name} ${event.payload}")
        })
        val storage = PurchaseStorage()
        val processor = StateProcessor(app, breathMonitor, storage, adManager, Logger("StateProcessor"), Dispatchers.Unconfined)

        println("T6 connect the purchase processor (past purchases on connect)")
        processor.connectBilling()
        println("  past purchases: ${storage.currentState().allPurchaseRecords}")

        println("T6 load products coins_100 (consumable) and vip_month (subscription)")
        val queries = listOf(ProductQuery("coins_100", AdvertisingType.CONSUMABLE), ProductQuery("vip_month", AdvertisingType.AUTO_RENEWABLE))
        for (type in AdvertisingType.values()) {
            println("  $type: ${processor.queryProductDetailsList(type, queries)}")
        }

        println("T5 billing manager with the processor as its purchase listener; the app comes to the foreground")
        val manager = PlayBillingManager(app, breathMonitor, processor, adManager, Logger("PlayBillingManager"), Dispatchers.Unconfined)
        val appStateMonitor = AppStateMonitor().apply { start(app) }
        manager.purchaseCallback = appStateMonitor.subscribe(ForegroundListener(manager) { println("  foreground: $it") })
        Robolectric.buildActivity(Activity::class.java).create().start().resume()

        println("T5 reconnect")
        println("  result: ${manager.reconnect { println("  attempt: $it") }}")

        println("T5 query product coins_100 (consumable first, then subscription)")
        println("  details: ${manager.queryProductDetails("coins_100")}")

        println("T5/T6 purchase updates from Play, handed to the processor")
        for (code in listOf(BillingResponseCode.USER_CANCELED, BillingResponseCode.SERVICE_UNAVAILABLE)) {
            val result = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("flow ended with $code").build()
            println("  update: $result")
            manager.onPurchasesUpdated(result, null)
        }
    }
}
