package io.tormera.sdk

/**
 * Data access for one stored type: insert or replace, read all, delete by id or all.
 */
abstract class StorableBase<T> {
    abstract suspend fun insert(vararg items: T)

    abstract suspend fun getAll(): List<@JvmSuppressWildcards T>

    abstract suspend fun deleteByIds(ids: List<String>)

    abstract suspend fun deleteAll()
}
