package io.tormera.sdk

import com.google.gson.Gson

/**
 * The Gson instance the storage reads and writes JSON with.
 */
object GsonProvider {
    val gson: Gson = Gson()
}
