package io.tormera.sdk;

import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

public interface AdManager extends AdEventSource, Disposable {

    final class DefaultImpls {
        // Options and callback default to null; priority becomes MEDIUM when its default bit is set.
        public static void showAd$default(AdManager adManager, AdPlacement adPlacement, AdConfig adConfig, AdOptions adOptions, AdCallback adCallback, Priority priority, int i, Object obj) {
            // Mask bits follow parameter position: 4 options, 8 callback, 0x10 priority; an
            // explicit value is forwarded as given.
            if ((i & 4) != 0) {
                adOptions = null;
            }
            if ((i & 8) != 0) {
                adCallback = null;
            }
            adManager.showAd(adPlacement, adConfig, adOptions, adCallback, (i & 0x10) != 0 ? Priority.MEDIUM : priority);
        }

        public static void showAdWithOptions$default(AdManager adManager, AdPlacement adPlacement, AdListener adListener, AdOptions adOptions, Priority priority, int i, Object obj) {
            // Mask bits follow parameter position: 2 listener, 4 options, 8 priority; placement,
            // bit 1, has no default.
            if ((i & 2) != 0) {
                adListener = null;
            }
            if ((i & 4) != 0) {
                adOptions = null;
            }
            adManager.showAdWithOptions(adPlacement, adListener, adOptions, (i & 8) != 0 ? Priority.MEDIUM : priority);
        }
    }

    void addListener(AdListener adListener);

    void destroy();

    /**
     * Suspending call that completes through the continuation with the loaded items.
     */
    Object loadAds(Continuation<? super List<AdItem>> continuation);

    void removeListener(AdListener adListener);

    Object removeAdsById(List<String> list, Continuation<? super Unit> continuation);

    void reset();

    void showAd(AdPlacement adPlacement, AdConfig adConfig, AdOptions adOptions, AdCallback adCallback, Priority priority);

    void showAdWithOptions(AdPlacement adPlacement, AdListener adListener, AdOptions adOptions, Priority priority);

    void showAdWithPlacement(AdPlacement adPlacement, AdListener adListener, AdSession adSession, String str, AdOptions adOptions, AdCallback adCallback, Priority priority);
}
