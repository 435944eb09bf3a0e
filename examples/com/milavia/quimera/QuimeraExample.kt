/*
 * Runs the Quimera SDK against a MilaviaServer on a free loopback port. SDKConfig is pointed at
 * the server before Quimera is created, then getConfig, setConfig and sendPurchaseInfo run, and
 * both the SDK's stored state and the server's recorded events are printed. The SDK reports to the
 * server off the test thread, so waitFor polls the event count before events are read. The run
 * then sets an invalid token to print the error path, its logs and Crashlytics records, and ends
 * with the Tools helpers and the server's request list.
 */
package com.milavia.quimera

import android.provider.Settings
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.milavia.quimera.tools.Tools
import com.milavia.server.MilaviaServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * Plays the app that bundles Quimera: starts the Milavia backend stand-in on loopback, points the SDK at it and
 * makes the SDK's public calls, printing each result and what the backend recorded.
 */
@RunWith(RobolectricTestRunner::class)
class QuimeraExample {

    /**
     * Polls every 50 ms until the server holds at least the given number of events or 10 seconds
     * pass. A timeout does not fail the test, so the prints after it may see fewer events.
     */
    private fun waitFor(server: MilaviaServer, events: Int) {
        val end = System.currentTimeMillis() + 10_000
        while (server.events.size < events && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    @Test
    fun playTheApp() {
        // Port 0 lets the server take any free port, which is read back through server.port for
        // the base URL.
        val server = MilaviaServer(0).start()
        SDKConfig.baseUrl = "http://127.0.0.1:${server.port}/"
        SDKConfig.apiToken = "qz-armwrestling-7f3a"
        SDKConfig.gameOperation = "armwrestlingclicker"
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5f2c9a81d04e7b36")
        val crash = FirebaseCrashlytics.getInstance()
        val quimera = Quimera(app, crash)

        val developerDict = quimera.getConfig()
        println("getConfig -> developerDict: $developerDict")
        println("privateDict: ${SDKConfig.privateDict}")

        val values = mutableMapOf("player_name" to "Ana", "player_level" to "7")
        // Every key getConfig returned is filled from values or with "", so the map sent back has
        // exactly the server's keys; the !! fails the run if getConfig returned null.
        quimera.setConfig(developerDict!!.keys.associateWith { values[it] ?: "" }.toMutableMap())
        waitFor(server, 3)
        println("privateDict after setConfig: ${SDKConfig.privateDict}")
        println("user id stored: ${SDKConfig.sharedPreferences.getString("userId", null)}")
        server.events.forEach { println("backend recorded: $it") }

        quimera.sendPurchaseInfo("-400", """{"orderId":"GPA.1234","productId":"gold_pack","purchaseState":0}""")
        println("stored purchase_Json: ${SDKConfig.sharedPreferences.getString("purchase_Json", null)}")
        // A second purchase with amount "0" and an empty JSON string follows the first, and
        // waitFor then expects a fourth event.
        quimera.sendPurchaseInfo("0", "")
        waitFor(server, 4)
        println("backend recorded: ${server.events.last()}")

        SDKConfig.apiToken = "not-a-token"
        // The log count taken before the bad-token call lets the filter below print only the
        // Quimera lines logged after it.
        val logged = ShadowLog.getLogs().size
        println("getConfig with a bad token -> ${quimera.getConfig()} (error: ${SDKConfig.configErrorFlag})")
        println("Crashlytics logs: ${crash.logs}")
        println("Crashlytics recorded: ${crash.recorded}")
        ShadowLog.getLogs().drop(logged).filter { it.tag.startsWith("Quimera") }.forEach { println("log: ${it.tag}${it.msg}") }

        println("connection type: '${Tools.getConnectionType()}'")
        println("current IP: '${Tools.getCurrentIP()}'")
        println("install referrer: '${Tools.fetchReferrerUrl()}'")
        println("backend requests: ${server.requests}")
        server.stop()
    }
}
