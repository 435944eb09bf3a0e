// Stand-in for Play Billing's ProductDetailsResponseListener (com.android.billingclient.api): the callback the stand-in BillingClient calls.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetailsList);
}
