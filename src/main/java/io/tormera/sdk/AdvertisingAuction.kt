/*
 * Auction bid parsed by Gson; each field also accepts a one-letter alternate JSON key.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class AdvertisingAuction(
    @SerializedName("bidCpi", alternate = ["a"])
    val bidCpi: Double,
    @SerializedName("bidCpm", alternate = ["b"])
    val bidCpm: Int,
    @SerializedName("platform", alternate = ["c"])
    val platform: String
)
