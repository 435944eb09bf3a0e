/*
 * Holds an API token and game operation whose getters turn null into an empty string;
 * getTokensForLog copies both, plus the given SDK version, into a new map.
 */
package com.milavia.quimera.tools

internal class Token {

    var apiToken: String? = null
        get() {
            return if (field != null) field else ""
        }

    var gameOperation: String? = null
        get() {
            return if (field != null) field else ""
        }

    fun clear() {
        apiToken = null
        gameOperation = null
    }

    fun getTokensForLog(sdk_v: String): MutableMap<String, String> {
        val dict: MutableMap<String, String> = mutableMapOf()
        dict["sdk_v"] = sdk_v
        dict["api_token"] = apiToken.orEmpty()
        dict["game_operation"] = gameOperation.orEmpty()
        return dict
    }
}
