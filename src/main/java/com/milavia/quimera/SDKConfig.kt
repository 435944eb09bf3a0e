package com.milavia.quimera

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.milavia.quimera.backend.models.MilaviaData
import com.milavia.quimera.modules.Init
import com.milavia.quimera.tools.Token
import kotlinx.coroutines.runBlocking

/**
 * The SDK's settings and the state its calls share.
 */
internal object SDKConfig {
    const val sdkVersion = "1.0.0"

    /** Settings the app gives: the backend's base URL (ending in "/") and the game's credentials. */
    var baseUrl = ""
    var apiToken: String? = null
    var gameOperation: String? = null

    /** Seconds waited before retries 1, 2 and 3. */
    var attemptTime = intArrayOf(5, 10, 15)

    lateinit var context: Context
    lateinit var sharedPreferences: SharedPreferences
    val tokens = Token()

    /** Set when a getConfig call has finished; Quimera.getConfig waits on it from another thread. */
    @Volatile var configFlag = false
    @Volatile var configErrorFlag = false
    @Volatile var configLandedState = false

    /** The data of the last config answer. */
    var configWW: MilaviaData? = null
    /** Every event param and its value. */
    val privateDict: MutableMap<String, String?> = mutableMapOf()
    /** The params that the developer must give through setConfig. */
    val developerDict: MutableMap<String, String?> = mutableMapOf()

    /**
     * Clears what a previous config stored and sets the tokens again from the settings.
     */
    fun resetSharedPreferencesAndTokens() {
        sharedPreferences.edit().remove("configWW").remove("privateDict").remove("developerDict")
            .remove("json_version").remove("codError").apply()
        privateDict.clear()
        developerDict.clear()
        configWW = null
        configErrorFlag = false
        tokens.clear()
        tokens.apiToken = apiToken
        tokens.gameOperation = gameOperation
    }

    /**
     * Brings back the dictionaries the last config stored when memory holds none (a new process), sets the tokens
     * from the settings, then runs config again, keeping the developer's values, when it has not landed.
     * @return true when config has landed
     */
    fun recoverState(): Boolean {
        if (privateDict.isEmpty()) {
            val type = object : TypeToken<MutableMap<String, String?>>() {}.type
            sharedPreferences.getString("privateDict", null)?.let { privateDict.putAll(Gson().fromJson(it, type)) }
            sharedPreferences.getString("developerDict", null)?.let { developerDict.putAll(Gson().fromJson(it, type)) }
        }
        tokens.apiToken = apiToken
        tokens.gameOperation = gameOperation
        if (!configLandedState) runBlocking { Init.config(fromError = true, recoverError = true) }
        return configLandedState
    }
}
