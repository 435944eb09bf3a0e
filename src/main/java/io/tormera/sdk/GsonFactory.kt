package io.tormera.sdk

import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * Holds a Gson instance with custom type adapters registered for
 * AdSession.RemoteResponse and DataType.
 */
class GsonFactory {
    /**
     * Gson instance configured with custom type adapters
     */
    val gson: Gson = GsonBuilder()
        .registerTypeAdapter(
            AdSession.RemoteResponse::class.java,
            ResponseAdapter(),
        )
        .registerTypeAdapter(
            DataType::class.java,
            DataTypeAdapter()
        )
        .create()
}
