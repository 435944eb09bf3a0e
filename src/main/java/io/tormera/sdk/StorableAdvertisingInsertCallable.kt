/*
 * Runs the DAO's insertion adapter over all the given rows inside one database transaction, so the
 * batch commits together or not at all.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.storage.database.StorableAdvertising
import java.util.concurrent.Callable

/**
 * Inserts (or replaces) the given rows in one transaction.
 */
internal class StorableAdvertisingInsertCallable(
    private val dao: StorableAdvertisingDao,
    private val advertisings: Array<StorableAdvertising>
) : Callable<Unit> {
    override fun call() {
        dao.database.beginTransaction()
        try {
            dao.insertionAdapter.insert(advertisings)
            // This is reached only when insert did not throw. Without it, endTransaction rolls the
            // batch back.
            dao.database.setTransactionSuccessful()
        } finally {
            // Sits in finally so that the transaction always closes, even when insert throws.
            dao.database.endTransaction()
        }
    }
}
