// Stand-in for the RenlaRix ads SDK (not served): SDK start, settings and privacy preferences.
// It contacts no network; init succeeds for a non-blank app key and reports on the main thread.
package com.renlarix.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

interface SdkInitListener {
    fun onInitSuccess()
    fun onInitError()
}

data class RenlaRixPrivacyPreferences(val usPrivacyConsentString: String? = null)

object RenlaRix {
    private var appContext: Context? = null
    private var appKey: String? = null
    private var initialized = false
    private val privacyPreferences = RenlaRixPrivacyPreferences()

    /** The app key of the last successful init, or null while the SDK is not initialized. */
    internal val initializedAppKey: String? get() = appKey.takeIf { initialized }

    @JvmStatic
    fun init(context: Context, appKey: String, listener: SdkInitListener) {
        appContext = context.applicationContext
        this.appKey = appKey
        init(listener)
    }

    /** Starts with the context and app key of an earlier init; fails when none was given. */
    @JvmStatic
    fun init(listener: SdkInitListener) {
        initialized = appContext != null && !appKey.isNullOrBlank()
        val success = initialized
        postToMain { if (success) listener.onInitSuccess() else listener.onInitError() }
    }

    @JvmStatic
    fun getPrivacyPreferences(): RenlaRixPrivacyPreferences = privacyPreferences
}

/** The SDK-wide settings; nothing in this app switches the global test mode on. */
object RenlaRixSettings {
    @JvmStatic
    fun isTestMode(): Boolean = false
}

fun Any.logError(message: String) {
    Log.e(javaClass.simpleName, message)
}

internal fun postToMain(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post(block)
}
