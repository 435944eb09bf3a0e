// Stand-in for Play Billing's PurchasesUpdatedListener (com.android.billingclient.api): the callback the stand-in BillingClient calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
