// Stand-in for Play Billing's BillingClient (com.android.billingclient.api), not served: the billing service is not
// here. It answers unpaid: the Play account it stands for lists no products, owns no past purchases, and no purchase
// flow completes. Connecting succeeds; callbacks are called at once on the caller's thread. The account's catalog,
// history and setup answer are package-private: only code in this package (a test's helper) can fill or change them.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    /** The products the account can buy, and its past purchases: empty, so nothing is paid. */
    static final List<ProductDetails> catalog = new ArrayList<>();
    static final List<PurchaseHistoryRecord> history = new ArrayList<>();
    /** Response code of every connection attempt. */
    static int setupResponseCode = BillingResponseCode.OK;

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        ready = setupResponseCode == BillingResponseCode.OK;
        stateListener.onBillingSetupFinished(result(setupResponseCode, ready ? "" : "Billing setup failed"));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        if (ready) {
            for (QueryProductDetailsParams.Product product : params.productList) {
                ProductDetails details = find(product.productId, product.productType);
                if (details != null) found.add(details);
            }
        }
        responseListener.onProductDetailsResponse(readyResult(), found);
    }

    public void queryPurchaseHistoryAsync(String productType, PurchaseHistoryResponseListener responseListener) {
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (PurchaseHistoryRecord record : history) {
            if (record.productType.equals(productType)) records.add(record);
        }
        responseListener.onPurchaseHistoryResponse(readyResult(), ready ? records : null);
    }

    /** A flow starts only for a listed product; no one is here to pay, so a started flow ends cancelled. */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult started = readyResult();
        for (BillingFlowParams.ProductDetailsParams product : params.productDetailsParamsList) {
            if (started.getResponseCode() == BillingResponseCode.OK && !catalog.contains(product.productDetails)) {
                started = result(BillingResponseCode.ITEM_UNAVAILABLE, "Product not listed");
            }
        }
        if (started.getResponseCode() == BillingResponseCode.OK) {
            listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "No payment made"), null);
        }
        return started;
    }

    private ProductDetails find(String productId, String productType) {
        for (ProductDetails details : catalog) {
            if (details.productId.equals(productId) && details.productType.equals(productType)) return details;
        }
        return null;
    }

    private BillingResult readyResult() {
        return ready ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Client is not ready");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }
}
