/*
 * Persists SDK state in SharedPreferences as JSON, one value per StorageKey, for both the Storage
 * and PurchaseStorage interfaces. The typed getters and setters go through load and save. load
 * first looks for keys outside the StorageKey names and runs migrateKeys when it finds any, so
 * each read scans every stored key. Purchase and banner updates each load one stored object,
 * change it and write it back whole.
 */
package io.tormera.sdk

import android.content.SharedPreferences
import com.google.gson.JsonSyntaxException
import java.util.Date

/**
 * Stores each value as JSON under its StorageKey. Reading anything first migrates keys that are
 * not among the current StorageKey names. As the PurchaseStorage, its purchase data holds the
 * purchased and advertised ids; the past purchase records are kept for this run only.
 */
class SharedPrefsStorage(val preferences: SharedPreferences, val logger: Logger) : Storage, PurchaseStorage {
    @Volatile
    private var purchaseRecords: List<PurchaseRecord>? = null

    /**
     * Combines the in-memory records with the stored purchase data. It yields an empty list when
     * purchaseIds is null, and it copies advertisedIds into a set.
     */
    override fun currentState(): PurchaseStorage.State = getPurchaseData().let {
        PurchaseStorage.State(purchaseRecords, it.purchaseIds.orEmpty(), it.advertisedIds.toSet())
    }

    override fun addPurchasedProduct(productId: String) = addPurchaseProductId(productId)

    override fun savePurchaseRecords(records: List<PurchaseRecord>) {
        purchaseRecords = records
    }

    override fun getUsage(type: UsageType): UsageSet {
        return load(type.storageKey) ?: UsageSet(LinkedHashSet())
    }

    override fun getUsageStat(): UsageStat? {
        return this.load(StorageKey.USAGE_STAT_STORAGE_KEY)
    }

    override fun <T> load(key: StorageKey): T? {
        val allKeys = preferences.all.keys.toList()
        val storageKeys = StorageKey.values().map { it.key }
        // Any stored key that is not a current StorageKey name counts as legacy and starts a
        // migration before the read.
        val legacyKeys = allKeys.filter { !storageKeys.contains(it) }

        if (legacyKeys.isNotEmpty()) {
            logger.log(LogSeverity.INFO, "doing migration for $legacyKeys")
            migrateKeys()
        }

        val type = key.type
        // unreadable or mismatched stored data is treated as missing
        return try {
            val json = preferences.getString(key.key, null)
            // Gson returns null when no string is stored under the key, so a missing value and an
            // unreadable one both come back as null.
            GsonProvider.gson.fromJson(json, type) as T?
        } catch (e: ClassCastException) {
            null
        } catch (e: JsonSyntaxException) {
            null
        }
    }

    override fun saveUsage(type: UsageType, usage: UsageSet) {
        return save(type.storageKey, usage)
    }

    override fun saveUsageStat(usageStat: UsageStat) {
        this.save(StorageKey.USAGE_STAT_STORAGE_KEY, usageStat)
    }

    override fun saveGeneralData(generalStorageData: GeneralStorageData) {
        save(StorageKey.GENERAL_STORAGE_KEY, generalStorageData)
    }

    override fun saveManifest(manifest: Manifest) {
        // The TTL is in seconds and defaults to 3600. For example, a cacheTtl of 600 sets the
        // expiration to now plus 600000 ms.
        val cacheTTL = manifest.config.cacheTtl ?: 3600
        val expirationDate = Date(Date().time + cacheTTL * 1000)
        val storageData = ManifestStorageData(expirationDate, manifest)

        this.save(StorageKey.MANIFEST_STORAGE_KEY, storageData)
    }

    override fun <T> save(key: StorageKey, value: T) {
        preferences.putJsonValue(key, value)
    }

    override fun savePurchaseData(purchaseStorageData: PurchaseStorageData) {
        this.save(StorageKey.PURCHASE_STORAGE_KEY, purchaseStorageData)
    }

    override fun addPurchaseProductId(productId: String) {
        this.addPurchaseProductIds(listOf(productId))
    }

    override fun saveAdvertisedPurchaseProductIdIfMissing(productId: String, logger: Logger) {
        val purchaseData = getPurchaseData()
        // Writes only when the id is new, so repeated calls neither add the id twice nor rewrite
        // the preferences.
        if (!purchaseData.advertisedIds.contains(productId)) {
            logger.log(LogSeverity.INFO, "saveAdvertisedPurchaseProductIdIfMissing - product id = $productId")
            purchaseData.advertisedIds.add(productId)
            savePurchaseData(purchaseData)
        }
    }

    override fun updateBannerId(bannerId: String, enabled: Boolean) {
        val key = StorageKey.BANNER_STORAGE_KEY
        val data = load<BannerStorageData>(key)
        // A missing banner entry starts from an empty list. Enabling appends the id, and disabling
        // removes its first occurrence.
        val bannerIds = data?.bannerIds ?: mutableListOf()
        if (enabled) {
            bannerIds.add(bannerId)
        } else {
            bannerIds.remove(bannerId)
        }
        val newData = BannerStorageData(bannerIds)
        save(key, newData)
    }

    override fun addPurchaseProductIds(productIds: List<String>) {
        val purchaseData = this.getPurchaseData()
        // Appends to the stored list when one exists, keeping any ids already there. Otherwise it
        // starts a new list from the given ids.
        val ids = purchaseData.purchaseIds?.apply { this.addAll(productIds) } ?: productIds.toMutableList()
        purchaseData.purchaseIds = ids
        this.savePurchaseData(purchaseData)
    }

    override fun getGeneralData(): GeneralStorageData {
        // Falls back to a fresh default when nothing readable is stored, so callers never get
        // null.
        return load(StorageKey.GENERAL_STORAGE_KEY) ?: GeneralStorageData(false, null)
    }

    override fun getManifest(): ManifestStorageData? {
        return load(StorageKey.MANIFEST_STORAGE_KEY)
    }

    override fun clearBanners() {
        // Stores an empty list instead of removing the key, so a later load returns empty data
        // rather than null.
        this.save(StorageKey.BANNER_STORAGE_KEY, BannerStorageData(mutableListOf()))
    }

    override fun getPurchaseData(): PurchaseStorageData {
        return load(StorageKey.PURCHASE_STORAGE_KEY) ?: PurchaseStorageData()
    }

    /**
     * For each target key still missing, tries every legacy key (outside all StorageKey names) in
     * turn. The first one that deserializes into the target type is copied there and deleted.
     * Target order decides which target claims an ambiguous legacy value.
     */
    private fun migrateKeys() {
        // A legacy value goes to the first target in this order that is still missing and whose
        // type it deserializes into.
        val migrationKeys = listOf(
            StorageKey.USAGE_STAT_STORAGE_KEY,
            StorageKey.FULLSCREEN_AD_PICKER_STORAGE_KEY,
            StorageKey.BANNER_AD_PICKER_STORAGE_KEY,
            StorageKey.MANIFEST_STORAGE_KEY,
            StorageKey.COOKIE_STORAGE_KEY
        )

        migrationKeys.forEach {
            // Keys are read again on each pass, because an earlier pass may have added a target
            // key and removed a legacy one.
            val allKeys = preferences.all.keys.toList().also { keys ->
                logger.log(LogSeverity.INFO, "migrateKeys - allKeys = $keys")
            }
            // A target that already exists is skipped and never overwritten.
            if (!allKeys.contains(it.key)) {
                val storageKeyNames = StorageKey.values().map { storageKey -> storageKey.key }
                val otherKeys = allKeys.filter { key ->
                    key !in storageKeyNames
                }
                // nothing left to migrate
                if (otherKeys.isEmpty()) {
                    // This return ends the whole migration, not only the current target, since no
                    // legacy keys remain for any later target.
                    return
                }
                for (key in otherKeys) {
                    val type = it.type
                    val value = try {
                        // SharedPreferences.getString throws ClassCastException when the stored
                        // value is not a string. That case is caught below and the key is treated
                        // as not matching this type.
                        GsonProvider.gson.fromJson(preferences.getString(key, null), type)
                    } catch (e: ClassCastException) {
                        logger.error(
                            "migrateKeys - deserialize - " + key + " [" + type.simpleName +
                                "] get class cast exception: " + e.message
                        )
                        null
                    } catch (e: JsonSyntaxException) {
                        logger.error(
                            "migrateKeys - deserialize - " + key + " [" + type.simpleName +
                                "]  get json syntax exception: " + e.message
                        )
                        null
                    }
                    if (value != null) {
                        logger.log(
                            LogSeverity.INFO,
                            "migrateKeys - ${key} replacing with ${it}"
                        )
                        // The value is written under the target key before the legacy key is
                        // removed. break then stops the search, so each target takes at most one
                        // legacy key.
                        preferences.putJsonValue(it, value)
                        preferences.edit().remove(key).apply()
                        break
                    }
                }
            }
        }
    }
}
