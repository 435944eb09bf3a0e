// Stand-in for Play Billing's Purchase (com.android.billingclient.api). Only this package creates one, so main code
// cannot make a purchase up.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    /**
     * Public fields stand for Play Billing's getters; there is no acknowledged flag or signature.
     */
    public final String orderId;
    public final List<String> products;
    public final long purchaseTime;
    public final String purchaseToken;
    public final int quantity;
    public final int purchaseState;

    Purchase(String orderId, List<String> products, long purchaseTime, String purchaseToken, int quantity, int purchaseState) {
        this.orderId = orderId;
        this.products = products;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.quantity = quantity;
        this.purchaseState = purchaseState;
    }

    @Override
    public String toString() {
        return "Purchase{products=" + products + ", state=" + purchaseState + ", token=" + purchaseToken + "}";
    }
}
