/*
 * Checks model pieces one at a time. Gson parsing builds sessions, reward ads, auctions and data
 * types, and error types produce their texts. The online-ad access policy and feature items follow
 * the monitor and config, the claim-reward finisher closes its screen, and labelled products sort
 * first. One larger case builds full SdkComponents to watch the ad manager pass allowed shows on
 * to AdActivity, refuse shows while online ads are disabled, and stop delivering events after
 * destroy.
 */
package io.tormera.sdk

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import io.tormera.sdk.open.ads.AdActivity
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TormeraModelTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val gson = GsonFactory().gson

    /**
     * Parses a remote response with one ad. The default appInfo fragment carries its own trailing
     * comma, so passing "" leaves valid JSON without app meta.
     */
    private fun session(appInfo: String = """"target_app_meta": {"app_name": "Puzzle", "app_package": "com.example.puzzle", "app_version": "2.1"},""") =
        gson.fromJson(
            """{"ads": [{"id": "ad-1", $appInfo "auction": {"a": 1.5, "b": 300, "c": "android"},
               "tracker": {"reward_click": [" ", "https://t.example/click", "https://t.example/2"], "other": ["x"]}}]}""",
            AdSession.RemoteResponse::class.java
        ).sessions.single()

    @Test
    fun parsedAdBuildsRewardAdWithClickUrlAndLabels() {
        val ad = RewardAd("reward-1", session())
        assertEquals("Puzzle/com.example.puzzle/2.1", "${ad.appName}/${ad.appPackage}/${ad.appVersion}")
        assertEquals("https://t.example/click", ad.clickUrl)
        assertEquals("Install", ad.labelProvider(context))
        assertEquals("Install", ad.installLabelProvider(context))
        // The auction keys a, b and c fill AdvertisingAuction's three fields in that order.
        val dto = gson.fromJson("""{"id": "a", "auction": {"a": 1.5, "b": 300, "c": "android"}}""", AdDTO::class.java)
        assertEquals(AdvertisingAuction(1.5, 300, "android"), dto.auction)
    }

    @Test(expected = IllegalStateException::class)
    fun missingAppInfoThrows() {
        // A session without target_app_meta cannot build a RewardAd and throws
        // IllegalStateException.
        RewardAd("reward-1", session(appInfo = ""))
    }

    @Test
    fun dataTypeAdapterReadsAnyCaseAndUnknownAsNull() {
        // Reading ignores case, unknown text reads as null, and writing gives the lowercase name.
        assertEquals(DataType.VIDEO, gson.fromJson("\"Video\"", DataType::class.java))
        assertNull(gson.fromJson("\"audio\"", DataType::class.java))
        assertEquals("\"html\"", gson.toJson(DataType.HTML))
    }

    @Test
    fun errorsDescribeThemselves() {
        assertEquals("The API key format is not valid.", InitError.Type.INVALID_API_KEY.description(context))
        // The enum name is lowercased with underscores turned into spaces and the first letter
        // capitalized: INVALID_API_KEY_FOR_BUNDLE_ID becomes "Invalid api key for bundle id".
        assertEquals("Invalid api key for bundle id", InitError.Type.INVALID_API_KEY_FOR_BUNDLE_ID.nameBeautified)
        assertEquals("No internet connection.", ClaimRewardError.Type.NO_CONNECTION.description(context))
        // The message is the type's label, a colon and the reason. With a null reason, only the
        // label remains.
        assertEquals("Assets failed to load: timeout",
            SdkException.ReasonException(TypedException.ErrorType.ASSETS_FAILED_TO_LOAD, "timeout").message)
        assertEquals("Internal error", SdkException.ReasonException(TypedException.ErrorType.INTERNAL_ERROR, null).message)
    }

    @Test
    fun accessIsRefusedWhenOnlineAdsAreDisabled() {
        val monitor = BreathMonitor()
        val policy = OnlineAdAccessPolicy(monitor, Logger("test"))
        // A fresh monitor allows online ads, so access succeeds with true.
        assertTrue(policy.checkAccess(AdType.REWARDED).getOrThrow())
        monitor.update(BreathMonitor.Status(settings = BreathMonitor.Settings(onlineAdsDisabled = true)))
        // Once disabled, the failed Result holds a ShowError typed ONLINE_ADS_DISABLED.
        val error = policy.checkAccess(AdType.REWARDED).exceptionOrNull() as ShowError
        assertEquals(ShowError.Type.ONLINE_ADS_DISABLED, error.type)
    }

    @Test
    fun featureItemsOnlyForExplicitlyFalseFlags() {
        val config = ConfigProvider()
        val provider = FeatureItemsProvider(config, BreathMonitor())
        // The starting config yields no items.
        assertTrue(provider.buildItems().isEmpty())
        config.current = SdkConfig(breathItemDisabled = false, toggleItemDisabled = false)
        // Explicitly false flags give one item each, in the order breath, then toggle.
        assertEquals(listOf(BreathFeatureItem::class, FeatureToggleItem::class), provider.buildItems().map { it::class })
        // Breath set to true with toggle left unset gives no items either.
        config.current = SdkConfig(breathItemDisabled = true)
        assertTrue(provider.buildItems().isEmpty())
    }

    @Test
    fun finisherClosesClaimRewardScreen() {
        val activity = Robolectric.buildActivity(ClaimRewardActivity::class.java).setup().get()
        runBlocking { ClaimRewardFinisher(activity)() }
        // Running the finisher sets the screen's state flow to false and finishes the activity.
        assertFalse(activity.stateFlow.value)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun adManagerGatesShowsAndDeliversEvents() {
        val sdk = SdkComponents(context, Dispatchers.Unconfined)
        val monitor = sdk.breathMonitor
        val shown = mutableListOf<ShowRequest>()
        val errors = mutableListOf<String>()
        val events = mutableListOf<String>()
        // Ads a and b are stored before any show or removal below.
        runBlocking { sdk.database.advertisingDao.insert(storableAd("a"), storableAd("b")) }
        val manager = sdk.adManager
        // The presenter hands each allowed show to the ad screen it starts.
        fun presented(show: () -> Unit) {
            AdActivity.show = null
            show()
            val deadline = System.currentTimeMillis() + 5000
            // Polls without idling the main looper, so the show must reach AdActivity.show by
            // itself; if it never does, the !! below fails the test.
            while (AdActivity.show == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
            shown += AdActivity.show!!.request
        }
        manager.addListener(object : AdListener {
            override fun onEvent(event: AnalyticEventMeta) { events += event.name }
            override fun onShowError(placement: AdPlacement, error: ShowError) { errors += "${placement.name}:${error.type}" }
        })
        val placement = AdPlacement("level_end")
        val config = AdConfig(AdType.INTERSTITIAL, "a", AdMarkup("<vast/>"))

        val options = AdOptions()
        val callback = AdCallback { errors += "cb" }
        // Mask 2 or 4 marks the second and third arguments as defaulted. The AdOptions() passed
        // here is ignored, so the request records null options and keeps LOWEST.
        presented { AdManager.DefaultImpls.`showAdWithOptions$default`(manager, placement, null, AdOptions(), Priority.LOWEST, 2 or 4, null) }
        // Mask 0x10 marks only the fifth argument, the priority, as defaulted, so it comes out
        // MEDIUM. Options, callback and config arrive as the same instances.
        presented { AdManager.DefaultImpls.`showAd$default`(manager, placement, config, options, callback, null, 0x10, null) }
        assertEquals(listOf(Priority.LOWEST, Priority.MEDIUM), shown.map { it.priority })
        assertEquals(listOf(null, options), shown.map { it.options })
        assertSame(callback, shown[1].callback)
        assertSame(config, shown[1].config)

        AdActivity.show = null
        // Tracked events reach the listener's onEvent, which records "initialize_success".
        manager.trackEvent(AnalyticEventMeta.InitializeEvents.initializeSuccess)
        monitor.update(BreathMonitor.Status(settings = BreathMonitor.Settings(onlineAdsDisabled = true)))
        // The refused showAd reports to its own error callback and to the listener; the placement
        // show reports to the listener only. That gives three entries, and the session's missing
        // app info never matters.
        manager.showAd(placement, config, null, { errors += "cb:${it.type}" }, Priority.HIGHEST)
        manager.showAdWithPlacement(placement, null, session(appInfo = ""), "r", null, null, null)
        // No refused request reaches the screen.
        assertNull(AdActivity.show)
        assertEquals(listOf("initialize_success"), events)
        assertEquals(listOf("cb:ONLINE_ADS_DISABLED", "level_end:ONLINE_ADS_DISABLED", "level_end:ONLINE_ADS_DISABLED"), errors)

        runBlocking { manager.removeAdsById(listOf("a")) }
        assertEquals(listOf(AdItem("b")), runBlocking { manager.loadAds() })
        monitor.update(BreathMonitor.Status())
        // With online ads allowed again, the session without app info gets past the gate and
        // reaches the listener as INTERNAL_ERROR.
        manager.showAdWithPlacement(placement, null, session(appInfo = ""), "r", null, null, null)
        manager.destroy()
        // After destroy, tracked events no longer reach the listener, so the count stays at one.
        manager.trackEvent(AnalyticEventMeta.InitializeEvents.initializeSuccess)
        assertEquals(listOf("level_end:INTERNAL_ERROR"), errors.drop(3))
        assertEquals(1, events.size)
    }

    @Test
    fun productsWithLabelSortFirst() {
        val products = listOf(
            ProductItem("a", ProductItem.Details(null)),
            ProductItem("b", ProductItem.Details("Best value")),
            ProductItem("c", ProductItem.Details(null)),
            ProductItem("d", ProductItem.Details("Popular")),
        )
        // Items with a label come first. The sort is stable, so b stays before d and a before c.
        assertEquals(listOf("b", "d", "a", "c"), products.sortedWith(NullCheckComparator<ProductItem>()).map { it.productId })
    }
}
