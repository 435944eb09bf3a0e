/*
 * Tests CacheSyncManager against an in-memory Room database, a cache folder of asset files and an
 * AppSheet that keeps the items reported to it. Building an activity brings the app to the
 * foreground, after which unprocessed rows show up in the sheet from work on Dispatchers.IO, so
 * the test polls for them. The tests then follow processing and sync with tracking turned off,
 * checking repository rows, sheet contents and files on disk.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.room.Room
import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.internal.storage.database.AdvertisingDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class CacheSyncManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Each test instance gets its own in-memory database, and close() releases it after the test.
     */
    private val db = Room.inMemoryDatabaseBuilder(app, AdvertisingDatabase::class.java).build()
    private val repository = ItemRepository(db.advertisingDao)
    private val dir = File(app.cacheDir, "ads").apply { mkdirs() }
    private val sheet = AppSheet(Logger("SyncTest"))
    private val configProvider = ConfigProvider()
    /**
     * The monitor is started on the application here, so the activity built in the first test
     * counts as a foreground change for the manager.
     */
    private val manager = CacheSyncManager(
        StateMonitor(AppStateMonitor().apply { start(app) }, BreathMonitor()), repository,
        AdAssetCacheCleaner(RootPath(dir.path), repository), sheet, configProvider, Logger("SyncTest"), Dispatchers.IO
    )

    private fun asset(name: String) = File(dir, name).apply { writeText(name) }

    @After
    fun close() = db.close()

    @Test
    fun foregroundSyncReportsUnprocessedItemsAndProcessingDropsThemAndTheirAssets() = runBlocking {
        val a = asset("a.mp4")
        val b = asset("b.mp4")
        val orphan = asset("orphan.mp4")
        db.advertisingDao.insert(storableAd("a", a.path), storableAd("b", b.path))

        Robolectric.buildActivity(Activity::class.java).setup()
        val deadline = System.currentTimeMillis() + 5000
        // Waits up to 5 s for the foreground report, because it arrives from another thread.
        while (sheet.reported.isEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(listOf("a", "b"), sheet.reported.map { it.id }.sorted())

        // Processing only a marks it processed and drops it from the report; it also deletes a.mp4
        // together with orphan.mp4, which no row names, while b.mp4 stays.
        manager.processItems(manager.getItems().filter { it.id == "a" })
        assertEquals(listOf("b"), sheet.reported.map { it.id })
        assertEquals(listOf("a" to true, "b" to false), manager.getItems().map { it.id to it.isProcessed }.sortedBy { it.first })
        assertFalse(a.exists() || orphan.exists())
        assertTrue(b.exists())

        // processItem on b removes its row entirely, leaving only a, and deletes b.mp4.
        manager.processItem(manager.getItems().first { it.id == "b" })
        assertEquals(listOf("a"), repository.loadAll().map { it.id })
        assertEquals(emptyList<CacheItem>(), sheet.reported)
        assertFalse(b.exists())
    }

    @Test
    fun syncIsSkippedAndTheCacheClearedWhenTrackingIsOff() = runBlocking {
        configProvider.trackingEnabled = false
        // With tracking off, syncItem stores nothing, and processItems leaves the row unprocessed.
        manager.syncItem(CacheItem(storableAd("a")))
        assertEquals(emptyList<CacheItem>(), repository.loadAll())

        db.advertisingDao.insert(storableAd("b", asset("b.mp4").path))
        manager.processItems(repository.loadAll())
        assertFalse(repository.loadAll().single().isProcessed)
        // A sync cycle with tracking off empties the repository, reports nothing and deletes the
        // stored asset.
        manager.runSyncCycle()
        assertEquals(emptyList<CacheItem>(), repository.loadAll())
        assertEquals(emptyList<CacheItem>(), sheet.reported)
        assertFalse(File(dir, "b.mp4").exists())
    }
}
