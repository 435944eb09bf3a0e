package io.tormera.sdk

import java.util.Date

/**
 * The SDK's key-value store: usage, purchases, banners, general data and the manifest.
 */
interface Storage {
    fun getUsage(type: UsageType): UsageSet
    fun getUsageStat(): UsageStat?
    fun <T> load(key: StorageKey): T?
    fun saveUsage(type: UsageType, usage: UsageSet)
    fun saveUsageStat(usageStat: UsageStat)
    fun saveGeneralData(generalStorageData: GeneralStorageData)
    fun saveManifest(manifest: Manifest)
    fun <T> save(key: StorageKey, value: T)
    fun savePurchaseData(purchaseStorageData: PurchaseStorageData)
    fun addPurchaseProductId(productId: String)
    fun saveAdvertisedPurchaseProductIdIfMissing(productId: String, logger: Logger)
    fun updateBannerId(bannerId: String, enabled: Boolean)
    fun addPurchaseProductIds(productIds: List<String>)
    fun getGeneralData(): GeneralStorageData
    fun getManifest(): ManifestStorageData?
    fun clearBanners()
    fun getPurchaseData(): PurchaseStorageData
}

/**
 * A preference name and the type its JSON value is read as.
 */
enum class StorageKey(val key: String, val type: Class<*>) {
    USAGE_STAT_STORAGE_KEY("usage_stat", UsageStat::class.java),
    FULLSCREEN_AD_PICKER_STORAGE_KEY("fullscreen_ad_picker", UsageSet::class.java),
    BANNER_AD_PICKER_STORAGE_KEY("banner_ad_picker", UsageSet::class.java),
    MANIFEST_STORAGE_KEY("manifest", ManifestStorageData::class.java),
    COOKIE_STORAGE_KEY("cookie", String::class.java),
    GENERAL_STORAGE_KEY("general", GeneralStorageData::class.java),
    PURCHASE_STORAGE_KEY("purchase", PurchaseStorageData::class.java),
    BANNER_STORAGE_KEY("banner", BannerStorageData::class.java)
}

/**
 * The ad pickers whose used ad ids are kept, each under its own key.
 */
enum class UsageType(val storageKey: StorageKey) {
    FULLSCREEN(StorageKey.FULLSCREEN_AD_PICKER_STORAGE_KEY),
    BANNER(StorageKey.BANNER_AD_PICKER_STORAGE_KEY)
}

/** Ids of the ads already used, in use order. */
data class UsageSet(val ids: LinkedHashSet<String>)

data class UsageStat(val showCount: Int, val lastShowTime: Long?)

data class GeneralStorageData(val initialized: Boolean, val userId: String?)

/** The served manifest; its config's cacheTtl is in seconds. */
data class Manifest(val config: SdkConfig)

data class ManifestStorageData(val expirationDate: Date, val manifest: Manifest)

data class PurchaseStorageData(
    val advertisedIds: MutableList<String> = mutableListOf(),
    var purchaseIds: MutableList<String>? = null
)

data class BannerStorageData(val bannerIds: MutableList<String>)
