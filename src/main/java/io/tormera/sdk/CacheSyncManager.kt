/*
 * Keeps an in-memory snapshot of cache items loaded from the repository and, in each sync cycle,
 * reports the unprocessed ones through appSheet, or wipes the cache when tracking or sync is off.
 * Cycles start from monitor events and after any item change below. The mutex guards only the
 * items list, while repository and cleaner calls run outside it.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class CacheSyncManager(
    monitor: StateMonitor,
    private val repository: ItemRepository,
    private val adAssetCacheCleaner: AdAssetCacheCleaner,
    private val appSheet: AppSheet,
    private val configProvider: ConfigProvider,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) {
    private val mutex = Mutex()
    private var items: List<CacheItem> = emptyList()
    private var monitorSubscription: Observable.Subscription

    init {
        // Start a sync cycle whenever the app is in the foreground and the status is active.
        monitorSubscription = monitor.subscribe { state ->
            if (state.appState.visibility == AppStateMonitor.State.Visibility.FOREGROUND && state.status.isActive) {
                // Each qualifying event launches its own coroutine, so cycles may overlap, and
                // only the list itself is kept consistent by the mutex.
                CoroutineScope(ioDispatcher).launch {
                    runSyncCycle()
                }
            }
        }

        monitor.start()
    }

    suspend fun processItem(item: CacheItem) {
        repository.remove(item)

        adAssetCacheCleaner.clean()

        runSyncCycle()
    }


    suspend fun processItems(items: List<CacheItem>) {
        // When tracking is off, nothing is marked, saved or cleaned.
        if (!configProvider.isTrackingEnabled()) {
            return
        }

        items.forEach {
            // Marked items are excluded later by reportUnsynced.
            it.isProcessed = true

            repository.save(it)
        }

        adAssetCacheCleaner.cleanFor(items)

        adAssetCacheCleaner.clean()

        runSyncCycle()
    }

    suspend fun clearCache() {
        mutex.withLock {
            this.items = emptyList()
        }

        repository.clear()

        adAssetCacheCleaner.clean()
    }

    suspend fun syncItem(item: CacheItem) {
        if (!configProvider.isTrackingEnabled()) {
            return
        }

        repository.save(item)

        runSyncCycle()
    }

    suspend fun reportUnsynced() {
        // The list is copied under the lock, and the filtering and reporting then run without
        // holding it.
        val currentItems = mutex.withLock { items.toList() }
        val itemsToSync = currentItems.filter { !it.isProcessed }

        appSheet.report(itemsToSync)
    }

    suspend fun getItems(): List<CacheItem> =
        mutex.withLock { items.toList() }

    suspend fun refreshItems(): Boolean {
        val loadedItems = repository.loadAll()

        mutex.withLock {
            items = loadedItems
        }

        // An empty load returns false, so runSyncCycle skips reporting.
        return loadedItems.isNotEmpty()
    }

    suspend fun runSyncCycle() {
        // A null config counts as sync enabled. For example, with tracking on and config() null,
        // items are refreshed and reported; with tracking off, the cache is cleared.
        if (configProvider.isTrackingEnabled() && configProvider.config()?.isSyncEnabled() ?: true) {
            val hadItems = refreshItems()

            if (!hadItems) {
                return
            }

            reportUnsynced()
        } else {
            clearCache()
        }
    }
}
