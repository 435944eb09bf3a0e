/*
 * Tests the Quimera SDK against a local MilaviaServer that records requests and event payloads. It
 * covers config fetching, retries, session events, purchases, state recovery and device tools.
 * SDKConfig is global state, so setUp resets the server URL, token, retry delays and landed flag,
 * and sets a device id before each Quimera is built. Crash reports go to a FirebaseCrashlytics
 * instance whose logs and recorded lists the tests read. Work runs off the test thread, so results
 * are polled with waitFor.
 */
package com.milavia.quimera

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.milavia.quimera.modules.Init
import com.milavia.quimera.modules.Purchases
import com.milavia.quimera.tools.Tools
import com.milavia.server.MilaviaServer
import java.net.ConnectException
import java.net.InetAddress
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.currentTime
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class QuimeraTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MilaviaServer(0).start()
    private val crash = FirebaseCrashlytics()
    private lateinit var quimera: Quimera

    @Before
    fun setUp() {
        // The URL uses the port the started server reports, so each test talks to its own server
        // instance.
        SDKConfig.baseUrl = "http://127.0.0.1:${server.port}/"
        SDKConfig.apiToken = "qz-armwrestling-7f3a"
        SDKConfig.gameOperation = "armwrestlingclicker"
        // Zero retry delays keep the retry tests fast. The suspending-retry test sets its own
        // delays.
        SDKConfig.attemptTime = intArrayOf(0, 0, 0)
        SDKConfig.configLandedState = false
        // This device id is expected later under the "old_manufacturer" key.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-1")
        quimera = Quimera(app, crash)
    }

    @After
    fun tearDown() = server.stop()

    /**
     * Polls every 20 ms for up to 10 seconds, then asserts the condition once more, so a timeout
     * fails the test instead of passing silently.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
        assertTrue(condition())
    }

    private fun names() = server.events.map { it.first }

    /** getConfig, then setConfig with the developer's values and the wait for its follow-up calls. */
    private fun startSession(values: Map<String, String?>, events: Int) {
        quimera.getConfig()
        @Suppress("UNCHECKED_CAST")
        quimera.setConfig(values.toMutableMap() as MutableMap<String, String>)
        waitFor { server.events.size >= events }
    }

    @Test
    fun getConfigFillsKnownParamsAndAsksForTheOthers() {
        // getConfig returns the developer-side keys the SDK could not fill, each with a null
        // value. It also stores internal values such as bundle id and json_version "3".
        assertEquals(mapOf("player_name" to null, "player_level" to null), quimera.getConfig())
        assertEquals(app.packageName, SDKConfig.privateDict["bundle_id"])
        assertEquals("device-1", SDKConfig.privateDict["old_manufacturer"])
        assertEquals("3", SDKConfig.sharedPreferences.getString("json_version", null))
    }

    @Test
    fun configReportsTokenErrorsWithoutRetry() {
        SDKConfig.apiToken = "bad"
        // A rejected token gives an empty config after a single 401 request, with no retry. The
        // error flag is left false and the code and message are sent to the crash log.
        assertEquals(mapOf<String, String?>(), quimera.getConfig())
        assertEquals(listOf("GET /init/config -> 401"), server.requests)
        assertFalse(SDKConfig.configErrorFlag)
        assertEquals(listOf("Config failed: CodError: 401: unknown api_token"), crash.logs)
    }

    @Test
    fun failedConfigIsRetriedThenReportedAndLogged() {
        server.stop()
        quimera.getConfig()
        // With the server down, three retries are logged under the SDK's tag before a "not landed"
        // crash log and the recorded ConnectException.
        val retries = ShadowLog.getLogs().filter { it.tag == "Quimera 1.0.0 - " && it.msg.contains("Trying config again") }
        assertEquals(3, retries.size)
        assertEquals(listOf("Config method not landed "), crash.logs)
        assertTrue(crash.recorded.single() is ConnectException)
        assertFalse(SDKConfig.configLandedState)
    }

    @Test
    fun retriesWaitBySuspending() = runTest {
        server.stop()
        SDKConfig.attemptTime = intArrayOf(1, 2, 3)
        Init.config()
        Purchases.purchase("0", "{}", 0)
        // 12000 ms of virtual time fits the config call and the purchase call each waiting 1, 2
        // and 3 seconds between attempts. The delays suspend, so runTest skips them.
        assertEquals(12_000, currentTime)
    }

    @Test
    fun setConfigStoresNullsAsEmptyAndSendsTheSessionEvents() {
        startSession(mapOf("player_name" to "Ana", "player_level" to null), 3)
        // A null developer value is stored as an empty string.
        assertEquals("", SDKConfig.privateDict["player_level"])
        assertEquals(listOf("first_open", "login", "open_app"), names())
        waitFor { SDKConfig.sharedPreferences.getString("userId", null) == "U00001" }
        // The third event, open_app, carries the user id the server assigned. The same id is saved
        // to preferences.
        assertEquals("U00001", server.events[2].second["user_id"])
        assertEquals("unavailable (2)", server.events[0].second["referrer"])
    }

    @Test
    fun loginIdIsRememberedAcrossDevicesAndFirstOpenSentOnce() {
        startSession(mapOf("player_name" to "Ana", "player_level" to "7"), 3)
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "device-2")
        SDKConfig.configLandedState = false
        // The second session runs on a new device id, yet first_open is not sent again. The login
        // event still carries the first device id, and open_app gets the same user id.
        startSession(mapOf("player_name" to "Ana", "player_level" to "8"), 5)
        assertEquals(listOf("first_open", "login", "open_app", "login", "open_app"), names())
        assertEquals("device-1", server.events[3].second["old_manufacturer"])
        assertEquals("U00001", server.events[4].second["user_id"])
    }

    @Test
    fun retriedEventStopsAfterThreeRetriesWithItsCode() {
        startSession(mapOf("player_name" to "Ana"), 2)
        waitFor { crash.logs.isNotEmpty() }
        // Without player_level the server rejects open_app with 422. It is sent four times, once
        // plus three retries, before a crash log with the error code.
        assertEquals(4, server.requests.count { it == "POST /init/open_app -> 422" })
        assertEquals(listOf("open_app calls max attempts with errors. CodError: 004"), crash.logs)
    }

    @Test
    fun purchaseCodesDecideWhatIsSent() {
        startSession(mapOf("player_name" to "Ana", "player_level" to "7"), 3)
        // Code "-400" sends nothing, but its JSON is kept. The later codes "6" and "-500" both
        // send code 6 with order A's JSON, while "0" sends order B as given.
        quimera.sendPurchaseInfo("-400", "{\"orderId\":\"A\"}")
        assertEquals(3, server.events.size)
        quimera.sendPurchaseInfo("0", "{\"orderId\":\"B\"}")
        waitFor { server.events.size == 4 }
        quimera.sendPurchaseInfo("6", "{\"orderId\":\"C\"}")
        waitFor { server.events.size == 5 }
        runBlocking { Purchases.purchase("-500", "", 0) }
        val sent = server.events.drop(3).map { it.second["response_code"] + " " + it.second["purchase_json"] }
        assertEquals(listOf("0 {\"orderId\":\"B\"}", "6 {\"orderId\":\"A\"}", "6 {\"orderId\":\"A\"}"), sent)
    }

    @Test
    fun recoveredConfigKeepsTheDevelopersValues() {
        quimera.getConfig()
        SDKConfig.privateDict["player_name"] = ""
        SDKConfig.configLandedState = false
        // Recovery keeps the developer's empty value instead of refetching it. The second request
        // to the server comes from recovery.
        assertTrue(SDKConfig.recoverState())
        assertEquals("", SDKConfig.privateDict["player_name"])
        assertEquals(2, server.requests.size)
    }

    @Test
    fun purchaseInANewProcessRecoversWithTheSettingsTokens() {
        startSession(mapOf("player_name" to "Ana", "player_level" to "7"), 3)
        // Clearing the in-memory dictionaries and tokens leaves only persisted settings. The
        // purchase must recover from those before it is sent.
        SDKConfig.tokens.clear()
        SDKConfig.privateDict.clear()
        SDKConfig.developerDict.clear()
        SDKConfig.configLandedState = false
        quimera.sendPurchaseInfo("0", "{\"orderId\":\"D\"}")
        waitFor { server.events.size == 4 }
        assertEquals("{\"orderId\":\"D\"}", server.events[3].second["purchase_json"])
    }

    @Test
    fun toolsReadTheDevice() {
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, capabilities)
        assertEquals("WIFI", Tools.getConnectionType())
        // With both WIFI and cellular transports present, the connection type reads "MOBILE DATA".
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
        assertEquals("MOBILE DATA", Tools.getConnectionType())
        val ip = Tools.getCurrentIP()
        // The IP is either empty or a non-loopback address.
        assertTrue(ip.isEmpty() || !InetAddress.getByName(ip).isLoopbackAddress)
        assertEquals("unavailable (2)", Tools.fetchReferrerUrl())
    }
}
