package io.tormera.sdk

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * Receives the purchase updates that PlayBillingManager gets from Play Billing; purchases may be null.
 */
interface PurchaseListener {
    suspend fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}
