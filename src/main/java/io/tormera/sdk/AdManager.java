/*
 * Declares the ad manager contract on top of AdEventSource and Disposable: loading ad items,
 * removing them by id, showing ads for a placement at a given Priority, and adding or removing
 * listeners. The suspending operations take a Continuation and return Object, and DefaultImpls
 * fills omitted show arguments from a bitmask.
 */
package io.tormera.sdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface AdManager extends AdEventSource, Disposable {

    final class DefaultImpls {
        // Options and callback default to null; priority becomes MEDIUM when its default bit is set.
        public static void showAd$default(AdManager adManager, AdPlacement adPlacement, AdConfig adConfig, AdOptions adOptions, AdCallback adCallback, Priority priority, int mask, Object marker) {
            // Mask bits follow parameter position: 4 options, 8 callback, 0x10 priority; an
            // explicit value is forwarded as given.
            if ((mask & 4) != 0) {
                adOptions = null;
            }
            if ((mask & 8) != 0) {
                adCallback = null;
            }
            adManager.showAd(adPlacement, adConfig, adOptions, adCallback, (mask & 0x10) != 0 ? Priority.MEDIUM : priority);
        }

        /**
         * Bit 2 nulls the listener, 4 nulls the options and 8 swaps in MEDIUM priority; for
         * example mask 0xA keeps the given options but passes a null listener and MEDIUM.
         */
        public static void showAdWithOptions$default(AdManager adManager, AdPlacement adPlacement, AdListener adListener, AdOptions adOptions, Priority priority, int mask, Object marker) {
            if ((mask & 2) != 0) {
                adListener = null;
            }
            if ((mask & 4) != 0) {
                adOptions = null;
            }
            adManager.showAdWithOptions(adPlacement, adListener, adOptions, (mask & 8) != 0 ? Priority.MEDIUM : priority);
        }
    }

    void addListener(AdListener adListener);

    void destroy();

    /**
     * Returns either the loaded list or the coroutine suspended marker, in which case the list
     * arrives later through the continuation.
     */
    Object loadAds(Continuation<? super List<AdItem>> continuation);

    void removeListener(AdListener adListener);

    Object removeAdsById(List<String> ids, Continuation<? super Unit> continuation);

    void reset();

    void showAd(AdPlacement adPlacement, AdConfig adConfig, AdOptions adOptions, AdCallback adCallback, Priority priority);

    void showAdWithOptions(AdPlacement adPlacement, AdListener adListener, AdOptions adOptions, Priority priority);

    void showAdWithPlacement(AdPlacement adPlacement, AdListener adListener, AdSession adSession, String rewardId, AdOptions adOptions, AdCallback adCallback, Priority priority);
}
