/*
 * Defines the value groups that StorableAdvertising embeds: the high, mid and low sources, the
 * tracking URL lists for each event, the auction bid, the target store app, an in-app purchase
 * offer and the state of the asset file.
 */
package io.tormera.sdk

/*
 * The nested groups of a stored ad. Each is kept as prefixed columns of the StorableAdvertising row.
 */

data class AdvertisingSources(@JvmField val high: String?, @JvmField val mid: String?, @JvmField val low: String?)

/**
 * Each array is stored as one JSON text column through StringArrayConverter. Data-class equality
 * compares these arrays by reference, not by content.
 */
data class AdvertisingTrackers(
    @JvmField val impression: Array<String>,
    @JvmField val rewardClick: Array<String>,
    @JvmField val rewardImpression: Array<String>,
    @JvmField val skip: Array<String>,
    @JvmField val adReward: Array<String>,
    @JvmField val videoStart: Array<String>,
    @JvmField val video1stQuartile: Array<String>,
    @JvmField val videoMidpoint: Array<String>,
    @JvmField val video3rdQuartile: Array<String>,
    @JvmField val videoEnd: Array<String>
)

/**
 * Both numbers are non-null primitives, unlike the platform.
 */
data class AuctionBid(@JvmField val bidCpi: Double, @JvmField val bidCpm: Int, @JvmField val platform: String?)

data class TargetAppStore(@JvmField val storeId: String?, @JvmField val iconUrl: String?, @JvmField val storeName: String?)

/** Stored by name; the DAO maps the names by declaration order. */
enum class PurchaseState { LOADED, NOT_LOADED, INVALID }

/**
 * The state is stored by name and read back through PurchaseState.
 */
data class InAppPurchase(
    @JvmField val productId: String?,
    @JvmField val type: AdvertisingType?,
    @JvmField val iconUrl: String?,
    @JvmField val state: PurchaseState?,
    @JvmField val name: String?,
    @JvmField val price: String?,
    @JvmField val description: String?,
    @JvmField val priceMicros: Long?,
    @JvmField val currencyCode: String?,
    @JvmField val offerToken: String?
)

/**
 * isMissing is the only non-null field.
 */
data class AdvertisingAsset(@JvmField val isMissing: Boolean, @JvmField val contentPath: String?, @JvmField val assetPath: String?)
