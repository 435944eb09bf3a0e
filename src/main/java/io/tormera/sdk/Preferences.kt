package io.tormera.sdk

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * Write [value] as JSON under [key].
 */
internal fun SharedPreferences.putJsonValue(
    key: StorageKey,
    value: Any?,
) {
    // edit defaults to apply, so the disk write is asynchronous.
    edit {
        putString(key.key, GsonProvider.gson.toJson(value))
    }
}
