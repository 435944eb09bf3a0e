package io.tormera.sdk

import io.tormera.sdk.internal.storage.database.StorableAdvertising
import java.io.File

/**
 * A cached ad and whether it is processed; the flag is stored as the row's isOutdated column.
 */
class CacheItem(val advertising: StorableAdvertising, var isProcessed: Boolean = advertising.isOutdated) {
    val id: String get() = advertising.id

    override fun toString(): String = "CacheItem(id=$id, isProcessed=$isProcessed)"
}

/**
 * The cached ads, kept in the ad database; as the AdManager's store it loads and removes them by id.
 */
internal class ItemRepository(private val dao: StorableAdvertisingBase) : AdStore {
    suspend fun loadAll(): List<CacheItem> = dao.getAll().map { CacheItem(it) }

    suspend fun save(item: CacheItem) = dao.insert(item.advertising.copy(isOutdated = item.isProcessed))

    suspend fun remove(item: CacheItem) = dao.deleteByIds(listOf(item.id))

    suspend fun clear() = dao.deleteAll()

    override suspend fun loadAds(): List<AdItem> = dao.getAll().map { AdItem(it.id) }

    override suspend fun removeAdsById(ids: List<String>) = dao.deleteByIds(ids)
}

/**
 * Deletes ad asset files under the cache root: those of given items, or all that no stored ad
 * refers to.
 */
internal class AdAssetCacheCleaner(private val rootPath: RootPath, private val repository: ItemRepository) {
    fun cleanFor(items: List<CacheItem>) {
        items.flatMap { it.assetPaths() }.forEach { File(it).delete() }
    }

    suspend fun clean() {
        val kept = repository.loadAll().flatMap { it.assetPaths() }.map { File(it).absolutePath }.toSet()
        File(rootPath.rootPath).listFiles()?.filter { it.isFile && it.absolutePath !in kept }?.forEach { it.delete() }
    }

    private fun CacheItem.assetPaths() = listOfNotNull(advertising.asset?.contentPath, advertising.asset?.assetPath)
}

/**
 * Where the sync reports the cached ads not processed yet.
 */
internal class AppSheet(private val logger: Logger) {
    @Volatile
    var reported: List<CacheItem> = emptyList()
        private set

    fun report(items: List<CacheItem>) {
        reported = items
        logger.d("report - unsynced = ${items.map { it.id }}")
    }
}
