/*
 * Walks Tormera's model and service classes in the order the SDK would touch them, under
 * Robolectric. One JSON response is parsed with the SDK's Gson into AdDTO and AdSession values and
 * used to build RewardAd. Error types, the online-ad access policy and feature items are then
 * printed as BreathMonitor and ConfigProvider change. Next it builds SdkComponents, seeds the ad
 * database from the parsed sessions, and drives AdManager shows; each show that opens a screen is
 * followed by screen, which waits for the started AdActivity and runs it for one second. It ends
 * with ad removal, destroy and product sorting.
 */
package io.tormera.sdk

import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import io.tormera.sdk.open.ads.AdActivity
import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** Runs the Tormera ad model, errors, access, claim reward, AdManager and product sorting as the SDK joins their classes, printing each result. */
@RunWith(RobolectricTestRunner::class)
class TormeraModelExample {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * The first ad fills every field, while the second has only an id and one reward_click URL, so
     * building a RewardAd from it prints the error path. The first ad's reward_click list starts
     * with an empty string before a real URL.
     */
    private val response = """{"ads": [
        {"id": "ad-1", "type": "rewarded", "ad_type": "video", "content_type": "video", "duration": 30,
         "uri": {"high": "https://cdn.example.com/ad-1/high.mp4", "low": "https://cdn.example.com/ad-1/low.mp4"},
         "tracker": {"impression": ["https://t.example.com/imp"], "reward_click": ["", "https://t.example.com/click"]},
         "config": {"cpi": 1.25, "skip": {"countdown": 5, "delay": 10}, "prompt": {"playback": true, "dismiss": false}, "audioMuted": true},
         "auction": {"a": 1.1, "b": 250, "c": "android"},
         "target_app_meta": {"app_name": "Puzzle Land", "app_package": "com.example.puzzle", "app_version": "2.1"},
         "in_app_purchase_meta": {"product_id": "gems_100", "type": "CONSUMABLE", "price": "0.99", "currency_code": "USD"},
         "campaign_id": "c-7"},
        {"id": "ad-2", "tracker": {"reward_click": ["https://t.example.com/click2"]}}]}"""

    @Test
    fun run() {
        println("ad model and parsing")
        val gson = GsonFactory().gson
        // The ads array is taken out with JsonParser so one element can go to AdDTO on its own,
        // apart from the RemoteResponse parse of the whole text.
        val ads = com.google.gson.JsonParser.parseString(response).asJsonObject.getAsJsonArray("ads")
        println("  AdDTO: ${gson.fromJson(ads[0], AdDTO::class.java)}")
        val sessions = gson.fromJson(response, AdSession.RemoteResponse::class.java).sessions
        sessions.forEach { println("  session ${it.id}: appInfo=${it.appInfo}, trackers=${it.trackers}") }
        val ad = RewardAd("reward-1", sessions[0])
        println("  RewardAd ${ad.rewardId}: ${ad.appName} ${ad.appPackage} ${ad.appVersion}, clickUrl=${ad.clickUrl}, " +
            "label=${ad.labelProvider(context)}, install label=${ad.installLabelProvider(context)}")
        // runCatching turns a throw into its exception for printing, and a successful build prints
        // null.
        println("  RewardAd of ad-2: " + runCatching { RewardAd("reward-2", sessions[1]) }.exceptionOrNull())
        println("  TrackerConfigDTO: ${gson.fromJson("""{"limit": 3, "timeout": 5000}""", TrackerConfigDTO::class.java)}")
        // "Video" and "audio" differ in case, so the two results show how DataType parsing treats
        // case.
        println("  DataType \"Video\" -> ${gson.fromJson("\"Video\"", DataType::class.java)}, \"audio\" -> ${gson.fromJson("\"audio\"", DataType::class.java)}")
        println("  RootPath: ${RootPath(context.filesDir.path).rootPath}")

        println("errors")
        InitError.Type.entries.forEach { println("  InitError $it: ${it.nameBeautified} - ${it.description(context)}") }
        ClaimRewardError.Type.entries.forEach { println("  ClaimRewardError $it: ${it.nameBeautified} - ${it.description(context)}") }
        val typed = TypedException(TypedException.ErrorType.ASSETS_FAILED_TO_LOAD, "video missing")
        println("  TypedException ${typed.errorType}: ${typed.errorType.message} (${typed.message})")
        println("  SdkException: ${SdkException.CodeException(404).message} | ${SdkException.MessageException("bad key").message} | " +
            SdkException.ReasonException(typed.errorType, typed.message).message)

        println("access and features")
        val breathMonitor = BreathMonitor()
        val policy = OnlineAdAccessPolicy(breathMonitor, Logger(OnlineAdAccessPolicy::class))
        println("  online ads on: ${policy.checkAccess(AdType.REWARDED)}")
        // A Status with online ads disabled turns the same policy from success into a failure
        // whose ShowError type is printed; the cast throws if the failure is of another type.
        breathMonitor.update(BreathMonitor.Status(settings = BreathMonitor.Settings(onlineAdsDisabled = true)))
        println("  online ads off: ${policy.checkAccess(AdType.REWARDED).exceptionOrNull()?.let { (it as ShowError).type }}")
        val configProvider = ConfigProvider()
        val features = FeatureItemsProvider(configProvider, breathMonitor)
        // The second SdkConfig leaves breathItemDisabled at its default, so the two printed item
        // lists show that flag's effect.
        for (config in listOf(SdkConfig(breathItemDisabled = false, toggleItemDisabled = false), SdkConfig(toggleItemDisabled = false))) {
            configProvider.current = config
            println("  features for $config: ${features.buildItems().map { it.key.name }}")
        }

        println("claim reward finishing")
        val activity = Robolectric.buildActivity(ClaimRewardActivity::class.java).setup().get()
        // The finisher is invoked as a function inside runBlocking; the activity's state and
        // isFinishing are then read to show what it did.
        runBlocking { ClaimRewardFinisher(activity)() }
        println("  state=${activity.stateFlow.value}, finishing=${activity.isFinishing}")

        println("AdManager, as the SDK's parts create it over the ad database and the playback")
        val sdk = SdkComponents(context)
        // Registers an 8000 ms media length for the first ad's file path, so the playback can
        // prepare it; the second ad's path gets no such entry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/ads/ad-1.mp4"), ShadowMediaPlayer.MediaInfo(8_000, 0))
        runBlocking {
            for (session in sessions) {
                // Each session is stored under its own id with its file at /ads/<id>.mp4 and a
                // duration of 8.
                val asset = AdvertisingAsset(false, null, "/ads/${session.id}.mp4")
                sdk.database.advertisingDao.insert(StorableAdvertising(session.id, "video", "video", 8, null, null, null, null, null, null, asset, null, false))
            }
        }
        val manager: AdManager = sdk.adManager
        manager.addListener(object : AdListener {
            override fun onEvent(event: AnalyticEventMeta) = println("  listener event: $event")
            override fun onShowError(placement: AdPlacement, error: ShowError) =
                println("  listener show error: ${placement.name} ${error.type.getNameBeautified()}")
        })
        // Each allowed show starts the SDK's ad screen, which this host lets run for a second.
        fun screen() {
            // Polls every 20 ms for up to 5 seconds for the next started activity, then builds
            // AdActivity from that intent, advances the main looper by one second and tears the
            // activity down. If no intent arrived, the activity is built from a null intent.
            val deadline = System.currentTimeMillis() + 5000
            var intent: Intent? = null
            while (intent == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(20)
                intent = shadowOf(context as Application).nextStartedActivity
            }
            // AdActivity.show is read statically to print which placement, ad and priority the
            // screen was started for.
            val request = AdActivity.show?.request
            println("  ad screen started for ${request?.placement?.name}: ad=${AdActivity.show?.ad?.id} priority=${request?.priority}")
            val screen = Robolectric.buildActivity(AdActivity::class.java, intent).setup()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            screen.pause().stop().destroy()
        }
        val placement = AdPlacement("level_end")
        // Online ads are disabled only for the next show and reset to a default Status right
        // after, and no screen call follows that show, unlike the two after it.
        sdk.breathMonitor.update(BreathMonitor.Status(settings = BreathMonitor.Settings(onlineAdsDisabled = true)))
        AdManager.DefaultImpls.`showAdWithOptions$default`(manager, placement, null, null, null, 2 or 4 or 8, null)
        sdk.breathMonitor.update(BreathMonitor.Status())
        AdManager.DefaultImpls.`showAd$default`(manager, placement, AdConfig(AdType.INTERSTITIAL, "ad-1", AdMarkup("<vast/>")), null, null, null, 4 or 8 or 0x10, null)
        screen()
        AdManager.DefaultImpls.`showAdWithOptions$default`(manager, placement, null, null, null, 2 or 4 or 8, null)
        screen()
        // The session show with HIGHEST priority is followed by screen; the LOWEST one and the
        // showAd after it are not, and the sleep gives their work half a second before the next
        // call.
        manager.showAdWithPlacement(placement, null, sessions[0], "reward-1", null, null, Priority.HIGHEST)
        screen()
        manager.showAdWithPlacement(placement, null, sessions[1], "reward-2", null, null, Priority.LOWEST)
        manager.showAd(placement, AdConfig(AdType.INTERSTITIAL, "ad-9", AdMarkup("<vast/>")), null, { println("  callback: ${it.type} ${it.message}") }, null)
        Thread.sleep(500)
        // A show-complete event is tracked by hand, so the listener prints it like the events
        // raised by the shows.
        manager.trackEvent(AnalyticEventMeta.ShowCompleteEvents.showCompleteEvent("finished"))
        runBlocking {
            // loadAds is printed before and after removing ad-1, so the two lines show what
            // removeAdsById took out.
            println("  loadAds: ${manager.loadAds()}")
            manager.removeAdsById(listOf("ad-1"))
            println("  after removeAdsById([ad-1]): ${manager.loadAds()}")
        }
        println("  priorities: ${Priority.entries}")
        manager.destroy()
        // A show after destroy reports through its callback, printing only the error type.
        manager.showAd(placement, AdConfig(AdType.REWARDED, "obj-2", AdMarkup("<vast/>")), null, { println("  callback after destroy: ${it.type}") }, null)

        println("products, labelled first")
        val products = listOf(ProductItem("coins", ProductItem.Details(null)), ProductItem("gems", ProductItem.Details("Best value")),
            ProductItem("pass", ProductItem.Details(null)), ProductItem("vip", ProductItem.Details("Popular")))
        // The list alternates null and non-null labels, so the printed order shows where
        // NullCheckComparator puts items with and without a label.
        println("  ${products.sortedWith(NullCheckComparator<ProductItem>()).map { "${it.productId}(${it.details.label})" }}")
    }
}
