// Stand-in for Play Billing's PurchaseHistoryResponseListener (com.android.billingclient.api): the callback the stand-in BillingClient calls.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
