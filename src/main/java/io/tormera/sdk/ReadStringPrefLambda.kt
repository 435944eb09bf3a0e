/*
 * Reads one string from a private SharedPreferences file through the owner's context. Returns null
 * when the key is absent.
 */
package io.tormera.sdk

import android.content.Context

/**
 * Reads a string preference.
 */
class ReadStringPrefLambda(
    private val owner: AppContextHolder,
    private val prefsName: String,
    private val key: String
) {
    suspend operator fun invoke(): String? =
        owner.context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null)
}
