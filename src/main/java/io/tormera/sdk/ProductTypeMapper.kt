package io.tormera.sdk

import com.android.billingclient.api.BillingClient

/**
 * Play Billing product type of an advertising type.
 */
object ProductTypeMapper {
    fun toBillingType(type: AdvertisingType): String = when (type) {
        AdvertisingType.CONSUMABLE -> BillingClient.ProductType.INAPP
        AdvertisingType.AUTO_RENEWABLE -> BillingClient.ProductType.SUBS
    }
}
