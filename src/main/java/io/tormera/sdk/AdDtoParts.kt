package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/** The parts of an AdDTO that Gson reads from the ad JSON. */

/** The ad's media at three qualities. */
data class AdUri(
    @SerializedName("high")
    val high: String?,
    @SerializedName("mid")
    val mid: String?,
    @SerializedName("low")
    val low: String?
)

/** The ad's auction bid. */
typealias Auction = AdvertisingAuction

/** The app the ad advertises; AdSession.appInfo is made from it. */
data class TargetAppMeta(
    @SerializedName("app_name")
    val appName: String?,
    @SerializedName("app_package")
    val appPackage: String?,
    @SerializedName("app_version")
    val appVersion: String?,
    @SerializedName("icon_url")
    val iconUrl: String?
)

/** The in-app product the ad advertises. */
data class InAppPurchaseMeta(
    @SerializedName("product_id")
    val productId: String?,
    @SerializedName("type")
    val type: AdvertisingType?,
    @SerializedName("name")
    val name: String?,
    @SerializedName("description")
    val description: String?,
    @SerializedName("price")
    val price: String?,
    @SerializedName("price_micros")
    val priceMicros: Long?,
    @SerializedName("currency_code")
    val currencyCode: String?,
    @SerializedName("icon_url")
    val iconUrl: String?,
    @SerializedName("offer_token")
    val offerToken: String?
)
