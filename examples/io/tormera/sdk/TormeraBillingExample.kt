/*
 * Builds SdkComponents with Dispatchers.Unconfined and drives its StateProcessor and billing
 * connection directly. It prints stored purchases, product queries, client readiness, a reconnect
 * and two failed purchase updates. An AdListener on the AdManager prints each event as it is sent,
 * so events raised by any step appear between that step's lines. The steps follow the connection's
 * life: queries first, then the app reaching the foreground, a reconnect, a product lookup and
 * purchase updates.
 */
package io.tormera.sdk

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Creates the Tormera SDK's parts as the SDK joins them (SdkComponents: StateProcessor as its
 * PlayBillingManager's purchase listener, both reporting to the AdManager) over the unpaid Play
 * Billing stand-in, and prints each step's result and every event the AdManager tracks.
 */
@RunWith(RobolectricTestRunner::class)
class TormeraBillingExample {
    @Test
    fun run() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        println("the SDK's parts created: the purchase processor connects and loads past purchases")
        // Unconfined runs coroutines the components launch on this thread until their first
        // suspension, so their output mostly stays in call order with the prints here.
        val sdk = SdkComponents(app, Dispatchers.Unconfined)
        sdk.adManager.addListener(object : AdListener {
            override fun onEvent(event: AnalyticEventMeta) = println("  event sent: ${event.name} ${event.payload}")
        })
        val storage = sdk.storage
        val processor = sdk.stateProcessor
        println("  past purchases: ${storage.currentState().allPurchaseRecords}")

        println("load products coins_100 (consumable) and vip_month (subscription)")
        val queries = listOf(ProductQuery("coins_100", AdvertisingType.CONSUMABLE), ProductQuery("vip_month", AdvertisingType.AUTO_RENEWABLE))
        // Every AdvertisingType is queried with the same two product queries, so the output shows
        // which queries each type keeps.
        for (type in AdvertisingType.values()) {
            println("  $type: ${processor.queryProductDetailsList(type, queries)}")
        }

        println("the processor's billing manager; the app comes to the foreground")
        val manager = processor.billingConnection
        println("  client ready before: ${manager.billingClient?.isReady}")
        // The client's isReady is printed on both sides of an activity reaching resume; the safe
        // call prints null while no client exists.
        Robolectric.buildActivity(Activity::class.java).create().start().resume()
        println("  client ready after the foreground: ${manager.billingClient?.isReady}")

        println("reconnect")
        // The lambda prints each attempt the reconnect reports before its final result is printed.
        println("  result: ${manager.reconnect { println("  attempt: $it") }}")

        println("query product coins_100 (consumable first, then subscription)")
        println("  details: ${manager.queryProductDetails("coins_100")}")

        println("purchase updates from Play, handed to the processor")
        // USER_CANCELED and SERVICE_UNAVAILABLE are each handed over with a null purchase list, as
        // a failed purchase flow would be.
        for (code in listOf(BillingResponseCode.USER_CANCELED, BillingResponseCode.SERVICE_UNAVAILABLE)) {
            val result = BillingResult.newBuilder().setResponseCode(code).setDebugMessage("flow ended with $code").build()
            println("  update: $result")
            manager.onPurchasesUpdated(result, null)
        }
    }
}
