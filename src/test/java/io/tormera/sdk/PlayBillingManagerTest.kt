/*
 * Tests the billing connection that SdkComponents builds, reached through BillingTestSdk, with
 * PaidPlay setting the listed products and the setup response the billing client gets. sdk is lazy
 * because creating it connects the billing, so each test configures PaidPlay before first touching
 * sdk, and reset() clears that setup afterwards. The tests cover connecting on foreground, product
 * lookup across in-app and subscription types, purchase updates becoming analytic events, retry
 * limits and a missing client.
 */
package io.tormera.sdk

import android.app.Activity
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.PaidPlay
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayBillingManagerTest {
    private val sdk by lazy { BillingTestSdk() }

    @After
    fun reset() = PaidPlay.reset()

    @Test
    fun connectsOnForegroundLooksUpProductsAndHandsOnUpdates() = runBlocking {
        PaidPlay.listInApp("coins", 1_990_000)
        PaidPlay.listInApp("both", 990_000)
        PaidPlay.listSubs("both", 4_990_000, "offer-both")
        PaidPlay.listSubs("vip", 4_990_000, "offer-vip")
        val foreground = mutableListOf<ReconnectionResult>()
        // sdk is first created on the next line while setup still fails; setting OK before the
        // activity starts lets the foreground reconnect report ON_CONNECTED exactly once.
        PaidPlay.failSetup(BillingResponseCode.BILLING_UNAVAILABLE)
        sdk.components.appStateMonitor.subscribe(ForegroundListener(sdk.manager) { foreground += it })
        PaidPlay.failSetup(BillingResponseCode.OK)

        Robolectric.buildActivity(Activity::class.java).create().start()

        assertEquals(listOf(ConnectionState.ON_CONNECTED), foreground.map { it.result })
        assertEquals("inapp", sdk.manager.queryProductDetails("coins")?.productType)
        // Consumable first: an id listed under both types resolves to the consumable.
        assertEquals("inapp", sdk.manager.queryProductDetails("both")?.productType)
        assertEquals("subs", sdk.manager.queryProductDetails("vip")?.productType)
        // An id listed under neither type gives null.
        assertNull(sdk.manager.queryProductDetails("ghost"))

        // A USER_CANCELED update with no purchases tracks purchase_cancelled as the only event.
        sdk.manager.onPurchasesUpdated(PaidPlay.result(BillingResponseCode.USER_CANCELED), null)
        assertEquals(listOf("purchase_cancelled"), sdk.events.map { it.name })
    }

    @Test
    fun retriesTransientFailuresThreeTimesOnly() = runBlocking {
        val attempts = mutableListOf<Int>()
        PaidPlay.failSetup(BillingResponseCode.SERVICE_UNAVAILABLE)
        // SERVICE_UNAVAILABLE is retried: the first try plus three retries make four attempts, the
        // result is ON_CONNECTION_FAILED and retryCount returns to 0.
        val first = sdk.manager.reconnect { attempts += it.statusCode }
        assertEquals(ConnectionState.ON_CONNECTION_FAILED, first.result)
        assertEquals(List(4) { BillingResponseCode.SERVICE_UNAVAILABLE }, attempts)
        assertEquals(0, sdk.manager.retryCount)

        attempts.clear()
        // BILLING_UNAVAILABLE is not retried, so there is a single attempt.
        PaidPlay.failSetup(BillingResponseCode.BILLING_UNAVAILABLE)
        sdk.manager.reconnect { attempts += it.statusCode }
        assertEquals(listOf(BillingResponseCode.BILLING_UNAVAILABLE), attempts)
    }

    @Test
    fun withoutClientNothingConnects() = runBlocking {
        // With no billing client, reconnect returns status -34 without invoking its callback, and
        // handleForeground reports ON_CONNECTION_FAILED.
        sdk.manager.billingClient = null
        val attempts = mutableListOf<ReconnectionResult>()
        assertEquals(-34, sdk.manager.reconnect { attempts += it }.statusCode)
        assertEquals(emptyList<ReconnectionResult>(), attempts)
        assertEquals(ConnectionState.ON_CONNECTION_FAILED, sdk.manager.handleForeground().result)
    }
}
