package io.tormera.sdk

/**
 * Kind of an advertised product, with its Play Billing product type and its analytics name.
 * Stored rows name the constants by ordinal: CONSUMABLE must stay 0 and AUTO_RENEWABLE 1.
 */
enum class AdvertisingType(val productType: String, val analyticsName: String) {
    CONSUMABLE("inapp", "consumable"),
    AUTO_RENEWABLE("subs", "auto_renewable");

    /** Other name of [analyticsName]. */
    val type: String
        get() = analyticsName
}
