package io.tormera.sdk.internal.storage.database

import androidx.room.Embedded
import androidx.room.Entity
import androidx.room.PrimaryKey
import io.tormera.sdk.AdvertisingAsset
import io.tormera.sdk.AdvertisingSources
import io.tormera.sdk.AdvertisingTrackers
import io.tormera.sdk.AuctionBid
import io.tormera.sdk.InAppPurchase
import io.tormera.sdk.StorableAdConfig
import io.tormera.sdk.TargetAppStore

/**
 * A stored ad. Each nested group is embedded as columns named by its prefix and field
 * (source + high = sourcehigh); a group whose columns are all NULL reads back as null.
 */
@Entity
data class StorableAdvertising(
    @PrimaryKey @JvmField val id: String,
    @JvmField val type: String?,
    @JvmField val contentType: String?,
    @JvmField val duration: Int,
    @Embedded(prefix = "source") @JvmField val source: AdvertisingSources?,
    @Embedded(prefix = "tracker") @JvmField val tracker: AdvertisingTrackers?,
    @Embedded(prefix = "config") @JvmField val config: StorableAdConfig?,
    @Embedded(prefix = "auction") @JvmField val auction: AuctionBid?,
    @Embedded(prefix = "targetApp") @JvmField val targetApp: TargetAppStore?,
    @Embedded(prefix = "inAppPurchase") @JvmField val inAppPurchase: InAppPurchase?,
    @Embedded(prefix = "asset") @JvmField val asset: AdvertisingAsset?,
    @JvmField val campaignId: String?,
    @JvmField val isOutdated: Boolean
)
