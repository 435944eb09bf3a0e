/*
 * Drives the billing state processor against BillingClient listings that the PaidPlay helper
 * fills: connecting loads past purchases, purchase updates become results and events, and product
 * queries report what cannot load. purchasesUpdated parks a continuation on the processor and then
 * fires onPurchasesUpdated, so the result the processor delivers to that continuation becomes the
 * helper's return value. Events recorded by the test SDK are filtered by name and read as payload
 * maps. PaidPlay.reset runs after every test; the BillingClient catalog, history and setup code
 * are static and outlive a single test.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PaidPlay
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateProcessorTest {
    /**
     * Built on first use, so a test can list products and purchases before the SDK and its billing
     * client exist.
     */
    private val sdk by lazy { BillingTestSdk() }
    private val processor get() = sdk.processor

    @After
    fun reset() = PaidPlay.reset()

    private fun eventsOf(name: String) = sdk.events.filter { it.name == name }.map { it.payload }

    private fun purchasesUpdated(code: Int, purchases: List<Purchase>?): PurchaseResult = runBlocking {
        // UNDISPATCHED runs the block at once up to its suspension, so pendingContinuation is set
        // before the update fires. With a default start, runBlocking would not run the async yet,
        // the update would find no continuation, and await would never return.
        val pending = async(start = CoroutineStart.UNDISPATCHED) {
            suspendCancellableCoroutine<PurchaseResult> { processor.pendingContinuation = it }
        }
        processor.onPurchasesUpdated(PaidPlay.result(code), purchases)
        pending.await()
    }

    @Test
    fun loadsPastPurchasesOnConnectThenReportsAPurchase() = runBlocking {
        // The price is in micros: 1_990_000 is 1.99, which later shows as "$1.99".
        PaidPlay.listInApp("coins", 1_990_000)
        PaidPlay.own("coins", "old-token")

        // Connecting loads the owned purchase into the stored state. Its orderId is the old
        // purchase token.
        processor.connectBilling()
        val record = sdk.storage.currentState().allPurchaseRecords!!.single()
        assertEquals(listOf("old-token", "$1.99", 1.99), listOf(record.orderId, record.formattedPrice, record.amount))

        // A quantity of 2 yields two purchase_succeeded events for the one purchase.
        val result = purchasesUpdated(BillingResponseCode.OK, listOf(PaidPlay.purchase("coins", quantity = 2)))
        assertEquals(PurchaseResult.Success, result)
        val succeeded = eventsOf("purchase_succeeded")
        assertEquals(2, succeeded.size)
        assertEquals(listOf("coins", "consumable", "false", "$1.99", "1.99", "token-coins"),
            listOf("product", "type", "first_time", "price", "formatted_price", "purchase_token").map { succeeded[0][it] })
        // The product appears once in purchasedProductIds even though it was bought twice.
        assertEquals(listOf("coins"), sdk.storage.currentState().purchasedProductIds)
    }

    @Test
    fun purchaseResultsBecomeEvents() {
        // A purchase in PENDING state completes the request as Pending and emits purchase_pending.
        val pending = purchasesUpdated(BillingResponseCode.OK, listOf(PaidPlay.purchase("coins", Purchase.PurchaseState.PENDING)))
        assertEquals(PurchaseResult.Pending, pending)
        assertEquals("pending", eventsOf("purchase_pending").single()["state"])

        // A cancel with a null purchase list still emits an event, with "unknown" as its product.
        assertEquals(PurchaseResult.Cancelled, purchasesUpdated(BillingResponseCode.USER_CANCELED, null))
        assertEquals("unknown", eventsOf("purchase_cancelled").single()["product"])

        // Every purchase reports its failure; only the first one completes the pending request.
        val failed = purchasesUpdated(BillingResponseCode.ITEM_UNAVAILABLE, listOf(PaidPlay.purchase("a"), PaidPlay.purchase("b")))
        // The failure text carries the numeric code: ITEM_UNAVAILABLE is 4, so "code 4". The event
        // reason is the lowercase code name.
        assertEquals(PurchaseResult.Failed("code 4"), failed)
        assertEquals(listOf("a" to "item_unavailable", "b" to "item_unavailable"),
            eventsOf("purchase_failed").map { it["product"] to it["reason"] })
    }

    @Test
    fun productsThatFailToLoadAreReported() = runBlocking {
        PaidPlay.listInApp("coins", 1_990_000)
        // A product listed without a price fails with unknown_price.
        PaidPlay.listInApp("unpriced", null)
        PaidPlay.listSubs("vip", 4_990_000, "offer-vip")
        processor.connectBilling()

        val queries = listOf("coins", "unpriced", "ghost").map { ProductQuery(it, AdvertisingType.CONSUMABLE) } +
            ProductQuery("vip", AdvertisingType.AUTO_RENEWABLE)
        // All three consumable queries come back in query order, even the two that fail; the
        // subscription is left out of this type's query.
        val loaded = processor.queryProductDetailsList(AdvertisingType.CONSUMABLE, queries)

        assertEquals(listOf("coins", "unpriced", "ghost"), loaded.map { it.productId })
        assertEquals("$1.99", (loaded[0] as PurchaseDetails).formattedPrice)
        assertEquals(listOf("unpriced" to "unknown_price", "ghost" to "unknown_product"),
            eventsOf("purchase_product_fetch_failed").map { it["product"] to it["reason"] })
        // Querying the auto-renewable type returns vip alone, carrying the offer token it was
        // listed with.
        assertEquals("offer-vip", (processor.queryProductDetailsList(AdvertisingType.AUTO_RENEWABLE, queries).single() as PurchaseDetails).offerToken)
    }
}
