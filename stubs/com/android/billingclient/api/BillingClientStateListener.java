// Stand-in for Play Billing's BillingClientStateListener (com.android.billingclient.api): the callback the stand-in BillingClient calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
