/*
 * Exercises the Room advertising DAO on an in-memory AdvertisingDatabase that is closed after each
 * test. The tests cover insert with replace on the same id, read-back of embedded groups and
 * tracker arrays, deletion by id and in full, embedded groups whose columns are all null, and enum
 * text the database cannot map. storableAd builds the filled ad record that the other test files
 * also store.
 */
package io.tormera.sdk

import androidx.room.Room
import io.tormera.sdk.internal.storage.database.AdvertisingDatabase
import io.tormera.sdk.internal.storage.database.StorableAdvertising
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Fills every field with fixed values; only id, asset path and purchase vary. The first tracker
 * array reads back as impression and the last as videoEnd.
 */
fun storableAd(id: String, assetPath: String? = null, purchase: InAppPurchase? = null) = StorableAdvertising(
    id, "video", "mp4", 30, AdvertisingSources("h", null, "l"),
    AdvertisingTrackers(arrayOf("i1", "i2"), arrayOf(), arrayOf(), arrayOf("s"), arrayOf(), arrayOf(), arrayOf(), arrayOf(), arrayOf(), arrayOf("e")),
    StorableAdConfig(1.5, SkipConfig(5, 3), null, true), AuctionBid(0.25, 7, null), TargetAppStore("store", null, "name"),
    purchase, AdvertisingAsset(false, null, assetPath), "camp", false
)

@RunWith(RobolectricTestRunner::class)
class StorableAdvertisingDaoTest {
    // An in-memory database starts empty for each test, so no rows carry over.
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), AdvertisingDatabase::class.java).build()
    private val dao = db.advertisingDao

    @After
    fun close() = db.close()

    @Test
    fun insertsReadsBackAndDeletes() = runBlocking {
        val purchase = InAppPurchase("pid", AdvertisingType.AUTO_RENEWABLE, null, PurchaseState.NOT_LOADED, "n", "1.99", null, 1_990_000L, "USD", "tok")
        dao.insert(storableAd("a", "/a.mp4", purchase), storableAd("b"), storableAd("c"))
        // Inserting id c again replaces the earlier row, so its duration reads as 9.
        dao.insert(storableAd("c").copy(duration = 9))

        val a = dao.getAll().first { it.id == "a" }
        // Arrays compare by reference in data class equality, so the tracker is blanked here and
        // its arrays are compared as lists below.
        assertEquals(storableAd("a", "/a.mp4", purchase).copy(tracker = null), a.copy(tracker = null))
        assertEquals(listOf("i1", "i2"), a.tracker!!.impression.toList())
        assertEquals(listOf("e"), a.tracker!!.videoEnd.toList())
        assertEquals(9, dao.getAll().first { it.id == "c" }.duration)

        // An id that is not stored is ignored.
        dao.deleteByIds(listOf("a", "missing"))
        assertEquals(listOf("b", "c"), dao.getAll().map { it.id }.sorted())
        dao.deleteAll()
        assertEquals(emptyList<StorableAdvertising>(), dao.getAll())
    }

    @Test
    fun groupsWhoseColumnsAreAllNullReadBackAsNull() = runBlocking {
        dao.insert(
            StorableAdvertising(
                "n", null, null, 0, AdvertisingSources(null, null, null), null, StorableAdConfig(0.0, null, null, false),
                null, TargetAppStore(null, null, null), InAppPurchase(null, null, null, null, null, null, null, null, null, null), null, null, true
            )
        )
        val n = dao.getAll().single()
        // Room reads an embedded group whose columns are all null as null. Sources, store and
        // purchase become null, while the config keeps 0.0 and false.
        assertEquals(StorableAdvertising("n", null, null, 0, null, null, StorableAdConfig(0.0, null, null, false), null, null, null, null, null, true), n)
    }

    @Test
    fun unknownEnumTextFailsGetAll() = runBlocking {
        dao.insert(storableAd("a", purchase = InAppPurchase("p", AdvertisingType.CONSUMABLE, null, PurchaseState.LOADED, null, null, null, null, null, null)))
        assertEquals(PurchaseState.LOADED, dao.getAll().single().inAppPurchase!!.state)
        // Writes enum text that PurchaseState has no constant for straight into the purchase state
        // column.
        db.openHelper.writableDatabase.execSQL("UPDATE StorableAdvertising SET inAppPurchasestate = ? WHERE id = ?", arrayOf<Any>("SOLD", "a"))
        // Reading the row fails while converting that text back to the enum.
        assertThrows(IllegalArgumentException::class.java) { runBlocking { dao.getAll() } }
        // Ends the runBlocking block with Unit, so the test method returns Unit rather than the
        // caught throwable.
        Unit
    }
}
