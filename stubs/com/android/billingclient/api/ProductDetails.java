// Stand-in for Play Billing's ProductDetails (com.android.billingclient.api): a listed product with its one-time
// offer (inapp) or subscription offers (subs). Only this package creates one, so main code cannot list products.
package com.android.billingclient.api;

import java.util.List;

/**
 * Exposes public fields where Play Billing's ProductDetails has getters such as getProductId() and
 * getSubscriptionOfferDetails(), and lacks its title.
 */
public final class ProductDetails {
    public final String productId;
    public final String productType;
    public final String name;
    public final String description;
    public final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    public final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    ProductDetails(String productId, String productType, String name, String description,
                   OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails, List<SubscriptionOfferDetails> subscriptionOfferDetails) {
        this.productId = productId;
        this.productType = productType;
        this.name = name;
        this.description = description;
        this.oneTimePurchaseOfferDetails = oneTimePurchaseOfferDetails;
        this.subscriptionOfferDetails = subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        public final String formattedPrice;
        public final long priceAmountMicros;
        public final String priceCurrencyCode;

        OneTimePurchaseOfferDetails(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    public static final class SubscriptionOfferDetails {
        public final String offerToken;
        public final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }
    }

    public static final class PricingPhases {
        public final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }
    }

    /**
     * Carries only the price; Play Billing's PricingPhase also gives billing period, cycle count
     * and recurrence mode.
     */
    public static final class PricingPhase {
        public final String formattedPrice;
        public final long priceAmountMicros;
        public final String priceCurrencyCode;

        PricingPhase(String formattedPrice, long priceAmountMicros, String priceCurrencyCode) {
            this.formattedPrice = formattedPrice;
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }
    }

    @Override
    public String toString() {
        return "ProductDetails{productId=" + productId + ", productType=" + productType + "}";
    }
}
