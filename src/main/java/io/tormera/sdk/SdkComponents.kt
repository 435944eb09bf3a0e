/*
 * Builds the SDK's collaborators as property initializers, which run in declaration order, so each
 * may only use parts declared above it. The repository is shared by the AdManager, the playback
 * presenter and the cache sync, and the breath monitor feeds both the online-ad policy and the
 * state processor. The presenter receives this object before construction ends and reads its parts
 * only when a show is presented. The init block runs after every property is set: it subscribes
 * billing to app-state changes, then starts the billing connection off the calling thread.
 */
package io.tormera.sdk

import android.app.Application
import android.content.Context
import io.tormera.sdk.internal.monitor.AppStateMonitor
import io.tormera.sdk.internal.storage.database.AdvertisingDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * Creates the SDK's parts once and joins them: the AdManager over the ad database and the
 * playback with its tracking and product queue, the billing with its purchase processor,
 * reconnecting when the app comes to the foreground, and the cache sync following the app's state.
 */
internal class SdkComponents(context: Context, ioDispatcher: CoroutineDispatcher = Dispatchers.IO) {
    private val logger = Logger(SdkComponents::class)
    val breathMonitor = BreathMonitor()
    val configProvider = ConfigProvider()
    /**
     * Monitoring starts at construction. The cast requires context.applicationContext to be an
     * Application; anything else throws ClassCastException.
     */
    val appStateMonitor = AppStateMonitor().apply { start(context.applicationContext as Application) }
    val database = AdvertisingDatabase.create(context)
    val repository = ItemRepository(database.advertisingDao)
    val storage = SharedPrefsStorage(context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE), Logger(SharedPrefsStorage::class))
    /**
     * The AdManager's ad store is the same repository the cache sync and the presenter read and
     * delete from.
     */
    val adManager = AdManagerImpl(OnlineAdAccessPolicy(breathMonitor, Logger(OnlineAdAccessPolicy::class)), repository, PlaybackPresenter(context, this, ioDispatcher))
    /**
     * AdManager doubles as the analytics event source, and tracking URLs are sent on the IO
     * dispatcher.
     */
    val adTracker = AdTracker(AdAnalytics(adManager), AdEventTracker(TrackerGroup(listOf(UrlTracker()), Logger(TrackerGroup::class), ioDispatcher), CoroutineScope(ioDispatcher)))
    val productQueue = ProductQueue()
    val stateProcessor = StateProcessor(context, breathMonitor, storage, adManager, Logger(StateProcessor::class), ioDispatcher)
    val appSheet = AppSheet(Logger(AppSheet::class))
    val cacheSyncManager = CacheSyncManager(
        StateMonitor(appStateMonitor, breathMonitor), repository,
        AdAssetCacheCleaner(RootPath(File(context.cacheDir, ASSETS_DIRECTORY).path), repository),
        appSheet, configProvider, Logger(CacheSyncManager::class), ioDispatcher,
    )

    init {
        val billing = stateProcessor.billingConnection
        // The handle returned by the subscription is kept on the billing connection.
        billing.purchaseCallback = appStateMonitor.subscribe(ForegroundListener(billing) { logger.d("foreground - billing = $it") })
        // This is launched only after the foreground subscription exists, so no foreground change
        // is missed once connecting begins.
        CoroutineScope(ioDispatcher).launch { stateProcessor.connectBilling() }
    }

    companion object {
        const val PREFERENCES_NAME = "io.tormera.sdk"
        const val ASSETS_DIRECTORY = "io.tormera.sdk.assets"
    }
}
