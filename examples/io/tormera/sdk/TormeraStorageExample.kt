/*
 * Runs a Robolectric test through three parts of the SDK in turn, printing each result: the
 * SharedPreferences-backed storage, the ad database held by SdkComponents, and the cache sync
 * manager. The storage part seeds a legacy key first, so SharedPrefsStorage's first read can show
 * its migration. The database part writes real asset files into the cache directory before
 * inserting the ads that point at them; the sync part then starts an activity so the app-state
 * monitor sees a foreground and polls until the sheet reports something. runBlocking keeps the
 * suspending calls in order on the test thread.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Plays the host of the Tormera storage, ad database and cache sync, printing each
 * step. Run: mvn -B -q -Pexamples test -Dtest=TormeraStorageExample
 */
@RunWith(RobolectricTestRunner::class)
class TormeraStorageExample {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Every ad shares the same config, bid and purchase data and only the impression tracker is
     * set; a null assetPath, as for ad-4, means no file on disk.
     */
    private fun ad(id: String, assetPath: String?) = StorableAdvertising(
        id, "video", "mp4", 30, AdvertisingSources("https://cdn/$id-high.mp4", null, null),
        AdvertisingTrackers(arrayOf("https://t/$id/imp"), arrayOf(), arrayOf(), arrayOf(), arrayOf(), arrayOf(), arrayOf(), arrayOf(), arrayOf(), arrayOf()),
        StorableAdConfig(0.5, SkipConfig(5, 3), PromptConfig(true, false), true), AuctionBid(0.5, 12, "tormera"), null,
        InAppPurchase("$id.pro", AdvertisingType.CONSUMABLE, null, PurchaseState.NOT_LOADED, "Pro", "1.99", null, 1_990_000L, "USD", null),
        AdvertisingAsset(false, null, assetPath), "campaign-1", false
    )

    @Test
    fun run() = runBlocking {
        println("== key-value storage")
        val prefs = app.getSharedPreferences("tormera", Context.MODE_PRIVATE)
        // commit writes synchronously, so the legacy key exists before SharedPrefsStorage is built
        // on the same preferences.
        prefs.edit().putString("legacy_usage", "{\"showCount\":4,\"lastShowTime\":1700000000000}").commit()
        println("legacy keys before: ${prefs.all.keys}")
        val storage = SharedPrefsStorage(prefs, Logger("TormeraStorage"))
        println("usage stat (migrated): ${storage.getUsageStat()}; keys after: ${prefs.all.keys}")
        storage.saveUsage(UsageType.FULLSCREEN, UsageSet(linkedSetOf("ad-1", "ad-2")))
        println("fullscreen usage: ${storage.getUsage(UsageType.FULLSCREEN)}, banner usage: ${storage.getUsage(UsageType.BANNER)}")
        storage.addPurchaseProductIds(listOf("pro", "coins"))
        // Called twice with the same id, so the printed purchase data shows what a repeated call
        // leaves.
        storage.saveAdvertisedPurchaseProductIdIfMissing("pro", storage.logger)
        storage.saveAdvertisedPurchaseProductIdIfMissing("pro", storage.logger)
        println("purchase data: ${storage.getPurchaseData()}")
        // banner-1 and banner-2 are added with true, then banner-1 is updated again with false.
        storage.updateBannerId("banner-1", true)
        storage.updateBannerId("banner-2", true)
        storage.updateBannerId("banner-1", false)
        println("banners: ${storage.load<BannerStorageData>(StorageKey.BANNER_STORAGE_KEY)}")
        storage.saveManifest(Manifest(SdkConfig(cacheTtl = 600)))
        println("manifest: ${storage.getManifest()}")
        println("general data (none saved): ${storage.getGeneralData()}")
        // Reads the stored manifest string straight from the same preferences file to show the
        // form it is saved in.
        println("raw manifest pref: ${ReadStringPrefLambda(AppContextHolder(app), "tormera", StorageKey.MANIFEST_STORAGE_KEY.key)()}")

        println("== ad database, as the SDK's parts hold it")
        val sdk = SdkComponents(app)
        val db = sdk.database
        // mkdirs creates the asset directory if it is missing; each file gets its own id as
        // content, so none is empty.
        val dir = File(app.cacheDir, SdkComponents.ASSETS_DIRECTORY).apply { mkdirs() }
        val assets = listOf("ad-1", "ad-2", "ad-3").map { File(dir, "$it.mp4").apply { writeText(it) } }
        db.advertisingDao.insert(ad("ad-1", assets[0].path), ad("ad-2", assets[1].path), ad("ad-3", assets[2].path))
        db.advertisingDao.getAll().forEach {
            println("stored: ${it.id} source=${it.source} config=${it.config} auction=${it.auction} purchase=${it.inAppPurchase} " +
                "asset=${it.asset?.assetPath?.let { p -> File(p).name }} impression trackers=${it.tracker?.impression?.toList()}")
        }
        // Deletes only ad-3, so the next print lists ad-1 and ad-2.
        db.advertisingDao.deleteByIds(listOf("ad-3"))
        println("after deleteByIds(ad-3): ${db.advertisingDao.getAll().map { it.id }}")

        println("== cache sync")
        val appStateMonitor = sdk.appStateMonitor
        val repository = sdk.repository
        val sheet = sdk.appSheet
        val configProvider = sdk.configProvider
        val manager = sdk.cacheSyncManager
        // Starting an activity is what gives the app-state monitor a foreground to report.
        Robolectric.buildActivity(Activity::class.java).setup()
        println("app state: ${appStateMonitor.appState}")
        val deadline = System.currentTimeMillis() + 5000
        // Reporting happens off the test thread, so this polls every 20 ms for up to 5 s until the
        // sheet has an entry.
        while (sheet.reported.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        println("reported on foreground: ${sheet.reported}; asset files: ${dir.list()?.sorted()}")
        // Only ad-1's cache item is processed; the other items stay as they were.
        manager.processItems(manager.getItems().filter { it.id == "ad-1" })
        println("after processItems(ad-1): items=${manager.getItems()} reported=${sheet.reported} asset files: ${dir.list()?.sorted()}")
        configProvider.trackingEnabled = false
        // Tracking is switched off before this sync, so the printed ids show how syncItem behaves
        // with tracking off.
        manager.syncItem(CacheItem(ad("ad-4", null)))
        println("tracking off, syncItem(ad-4): stored ids=${repository.loadAll().map { it.id }}")
        manager.runSyncCycle()
        println("tracking off, sync cycle: stored ids=${repository.loadAll().map { it.id }} items=${manager.getItems()} asset files: ${dir.list()?.sorted()}")
        // Empties the table before closing the database.
        db.advertisingDao.deleteAll()
        db.close()
    }
}
