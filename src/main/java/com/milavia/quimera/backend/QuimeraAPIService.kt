package com.milavia.quimera.backend

import com.google.gson.Gson
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.models.MilaviaResponse
import com.milavia.quimera.modules.Init
import com.milavia.quimera.modules.Purchases
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Log
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object QuimeraAPIService {

    fun getRetrofit(baseUrl: String): Retrofit {
        return Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    /**
     * Sends an event of the config's events_list with its params taken from privateDict (a null one is left out).
     * On a failed answer the error value is stored as "codError": "001" and "002" are reported, any other is
     * retried through the event's own method with the next attempt number ("purchase" with "-500", which keeps
     * the purchase values in privateDict).
     * @param method the event name, as in events_list
     * @param path the endpoint, relative to the base URL
     * @param attemptNumber the current attempt
     * @param recoverError the call recovers from an error; only logged
     * @return the user id of the answer (login), or null when the call failed
     */
    suspend fun apiCall(method: String, path: String, attemptNumber: Int, recoverError: Boolean): String? {
        val url = "${SDKConfig.baseUrl}$path"
        val headers = SDKConfig.tokens.getTokensForLog(SDKConfig.sdkVersion)
        val params = mutableMapOf<String, String>()
        SDKConfig.configWW?.events_list?.firstOrNull { it.name == method }?.params?.forEach { param ->
            SDKConfig.privateDict[param]?.let { params[param] = it }
        }

        Log.logGeneralMsg("STARTING ${method.uppercase()}${if (recoverError) " (recovering)" else ""}")
        Log.logRequestMsg(url, headers, params)
        val response = getRetrofit(SDKConfig.baseUrl).create(InterfaceAPIService::class.java)
            .event(headers, path, params)
        val responseBody = if (response.isSuccessful) {
            response.body()
        } else if (response.code() in 400..499) {
            Gson().fromJson(response.errorBody()?.string(), MilaviaResponse::class.java)
        } else {
            null
        }
        Log.logResponseMsg(url, responseBody)
        if (response.isSuccessful) return responseBody?.data?.user_id

        val codError = responseBody?.data?.error_value ?: response.code().toString()
        SDKConfig.sharedPreferences.edit().putString("codError", codError).apply()
        when {
            codError == "001" || codError == "002" -> Error.sendToCrashlytics(
                "$method failed: CodError: ${responseBody?.data?.code}: ${responseBody?.data?.msg}", null
            )
            method == "first_open" -> Init.first_open(attemptNumber + 1)
            method == "login" -> if (Init.login(attemptNumber + 1)) return SDKConfig.privateDict["user_id"]
            method == "open_app" -> Init.open_app(attemptNumber + 1)
            method == "purchase" -> Purchases.purchase("-500", "", attemptNumber + 1)
        }
        return null
    }
}
