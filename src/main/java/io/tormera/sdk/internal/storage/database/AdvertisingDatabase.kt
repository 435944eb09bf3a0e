/*
 * Declares the Room database with its single StorableAdvertising table at schema version 1. It
 * converts String arrays through StringArrayConverter, and create() opens the database file by
 * NAME.
 */
package io.tormera.sdk.internal.storage.database

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import io.tormera.sdk.StorableAdvertisingBase
import io.tormera.sdk.StorableAdvertisingDao
import io.tormera.sdk.StringArrayConverter

/**
 * The SDK's Room database: Room creates the StorableAdvertising table; StorableAdvertisingDao reads
 * and writes it.
 */
@Database(entities = [StorableAdvertising::class], version = 1, exportSchema = false)
@TypeConverters(StringArrayConverter::class)
abstract class AdvertisingDatabase : RoomDatabase() {
    /**
     * Built on first access and reused afterwards. The DAO is given this database to run its work.
     */
    val advertisingDao: StorableAdvertisingBase by lazy { StorableAdvertisingDao(this) }

    companion object {
        const val NAME = "tormera_advertising.db"

        /**
         * Takes the application context so that the database does not hold an Activity. No
         * migrations are added.
         */
        fun create(context: Context): AdvertisingDatabase =
            Room.databaseBuilder(context.applicationContext, AdvertisingDatabase::class.java, NAME).build()
    }
}
