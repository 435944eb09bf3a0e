package io.tormera.sdk

import androidx.room.TypeConverter

/**
 * Keeps a String array in one text column as a JSON array.
 */
class StringArrayConverter {
    @TypeConverter
    fun fromStringArray(value: Array<String>?): String? = value?.let { GsonProvider.gson.toJson(it) }

    @TypeConverter
    fun toStringArray(value: String?): Array<String>? =
        value?.let { GsonProvider.gson.fromJson(it, Array<String>::class.java) }
}
