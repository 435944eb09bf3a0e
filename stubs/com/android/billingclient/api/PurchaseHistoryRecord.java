// Stand-in for Play Billing's PurchaseHistoryRecord (com.android.billingclient.api): a past purchase of one product
// type. Only this package creates one, so the history main code reads stays empty.
package com.android.billingclient.api;

import java.util.List;

public final class PurchaseHistoryRecord {
    final String productType;
    public final List<String> products;
    public final long purchaseTime;
    public final String purchaseToken;
    public final int quantity;

    PurchaseHistoryRecord(String productType, List<String> products, long purchaseTime, String purchaseToken, int quantity) {
        this.productType = productType;
        this.products = products;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.quantity = quantity;
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord{products=" + products + ", token=" + purchaseToken + "}";
    }
}
