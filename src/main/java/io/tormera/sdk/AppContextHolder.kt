package io.tormera.sdk

import android.content.Context

/**
 * Holds the application context for the SDK's parts that read preferences.
 */
class AppContextHolder(context: Context) {
    val context: Context = context.applicationContext
}
