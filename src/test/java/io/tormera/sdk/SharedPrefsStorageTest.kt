/*
 * Checks SharedPrefsStorage against a Robolectric preferences file named "tormera". The storage
 * and the test share one SharedPreferences object, so the test can seed raw values and inspect the
 * stored keys directly. The cases round-trip usage, purchases and general data, check the manifest
 * expiry, follow banner ids through enable, disable and clear, and watch unknown keys being moved
 * to the storage's own keys on the first read. ReadStringPrefLambda reads a raw stored string by
 * file name and key.
 */
package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPrefsStorageTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The same file is read raw by ReadStringPrefLambda below and seeded with legacy keys in the
     * last test.
     */
    private val prefs = app.getSharedPreferences("tormera", Context.MODE_PRIVATE)
    private val storage = SharedPrefsStorage(prefs, Logger("StorageTest"))

    @Test
    fun storesUsagePurchasesAndGeneralDataAndReadsThemBack() = runBlocking {
        // Usage for a type that was never saved reads as an empty set, not null.
        assertTrue(storage.getUsage(UsageType.FULLSCREEN).ids.isEmpty())
        storage.saveUsage(UsageType.FULLSCREEN, UsageSet(linkedSetOf("a", "b")))
        storage.saveUsageStat(UsageStat(2, 7L))
        storage.addPurchaseProductId("p1")
        storage.addPurchaseProductIds(listOf("p2"))
        storage.saveAdvertisedPurchaseProductIdIfMissing("x", storage.logger)
        // Saving the advertised id a second time leaves one entry, as the advertisedIds assert
        // shows.
        storage.saveAdvertisedPurchaseProductIdIfMissing("x", storage.logger)
        storage.saveGeneralData(GeneralStorageData(true, "u1"))

        // The linked set keeps insertion order, so the ids read back as a, b.
        assertEquals(listOf("a", "b"), storage.getUsage(UsageType.FULLSCREEN).ids.toList())
        // Usage is stored per type; saving FULLSCREEN leaves BANNER empty.
        assertTrue(storage.getUsage(UsageType.BANNER).ids.isEmpty())
        assertEquals(UsageStat(2, 7L), storage.getUsageStat())
        // Single and batch purchase ids are appended in call order: p1, then p2.
        assertEquals(listOf("p1", "p2"), storage.getPurchaseData().purchaseIds)
        assertEquals(listOf("x"), storage.getPurchaseData().advertisedIds)
        assertEquals(GeneralStorageData(true, "u1"), storage.getGeneralData())
        // General data is stored as a JSON string under the key "general". A key that was never
        // written reads as null.
        assertEquals("{\"initialized\":true,\"userId\":\"u1\"}", ReadStringPrefLambda(AppContextHolder(app), "tormera", "general")())
        assertNull(ReadStringPrefLambda(AppContextHolder(app), "tormera", "missing")())
    }

    @Test
    fun manifestExpiresCacheTtlSecondsFromNowOrAnHourWithoutIt() {
        // Each pair is a ttl and the expected lifetime in seconds; a null ttl falls back to 3600
        // seconds.
        for ((ttl, seconds) in listOf(120L to 120L, null to 3600L)) {
            val now = System.currentTimeMillis()
            storage.saveManifest(Manifest(SdkConfig(cacheTtl = ttl)))
            val stored = storage.getManifest()!!
            // The manifest keeps cacheTtl exactly as given, null included.
            assertEquals(ttl, stored.manifest.config.cacheTtl)
            // the stored date keeps whole seconds
            assertEquals(seconds * 1000.0, (stored.expirationDate.time - now).toDouble(), 1500.0)
        }
    }

    @Test
    fun bannerIdsAreAppendedOnEnableRemovedOnceOnDisableAndCleared() {
        storage.updateBannerId("b", true)
        storage.updateBannerId("b", true)
        storage.updateBannerId("c", true)
        // Enabling b twice stored it twice. Disabling removes one occurrence: b, b, c becomes b,
        // c.
        storage.updateBannerId("b", false)
        assertEquals(listOf("b", "c"), storage.load<BannerStorageData>(StorageKey.BANNER_STORAGE_KEY)!!.bannerIds)
        // Clearing stores an empty list rather than removing the key, so load still returns
        // non-null.
        storage.clearBanners()
        assertEquals(emptyList<String>(), storage.load<BannerStorageData>(StorageKey.BANNER_STORAGE_KEY)!!.bannerIds)
    }

    @Test
    fun legacyKeysMoveToTheFirstMissingTargetTheirValueReadsAs() {
        // An object value reads as the first target (usage stat) even though it looks like a usage set;
        // a JSON string only reads as the cookie.
        prefs.edit().putString("old_picker", "{\"ids\":[\"a\"]}").putString("old_cookie", "\"c=1\"").commit()

        // This first read moves both legacy keys. The old_picker value went to the usage stat, so
        // FULLSCREEN usage is still empty.
        assertTrue(storage.getUsage(UsageType.FULLSCREEN).ids.isEmpty())

        // Moved legacy keys are removed, and only the target keys remain.
        assertEquals(setOf("usage_stat", "cookie"), prefs.all.keys)
        // Fields that the moved object lacks read as 0 and null.
        assertEquals(UsageStat(0, null), storage.getUsageStat())
        // The stored JSON string "\"c=1\"" reads back as the plain cookie c=1.
        assertEquals("c=1", storage.load<String>(StorageKey.COOKIE_STORAGE_KEY))

        // The SDK's own keys are never legacy sources, even while an unreadable legacy value stays.
        prefs.edit().clear().putString("old_blob", "not json{").commit()
        storage.savePurchaseData(PurchaseStorageData(purchaseIds = mutableListOf("p1")))
        assertEquals(listOf("p1"), storage.getPurchaseData().purchaseIds)
        // Saving added only "purchase". The unreadable old_blob was neither moved nor deleted.
        assertEquals(setOf("old_blob", "purchase"), prefs.all.keys)
    }
}
