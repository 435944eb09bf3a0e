/*
 * Describes one ad as Gson reads it from JSON, binding each property to its snake_case key. Only
 * id is declared non-null; every other field is nullable and stays null when its key is absent.
 * tracker holds a list of strings for each key.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AdDTO(
    @SerializedName("id")
    val id: String,
    @SerializedName("type")
    val type: String?,
    @SerializedName("ad_type")
    val adType: String?,
    @SerializedName("content_type")
    val contentType: String?,
    @SerializedName("duration")
    val duration: Int?,
    @SerializedName("uri")
    val uri: AdUri?,
    @SerializedName("tracker")
    val tracker: Map<String, List<String>>?,
    @SerializedName("config")
    val config: StorableAdConfig?,
    @SerializedName("auction")
    val auction: Auction?,
    @SerializedName("target_app_meta")
    val targetApp: TargetAppMeta?,
    @SerializedName("in_app_purchase_meta")
    val inAppPurchase: InAppPurchaseMeta?,
    @SerializedName("campaign_id")
    val campaignId: String?
)
