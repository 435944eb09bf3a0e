/*
 * Runs the SDK's startup backend calls (config, first_open, login, open_app), each retried up to
 * three times with waits taken from SDKConfig.attemptTime. config fetches the remote configuration
 * and saves it in SDKConfig.configWW and shared preferences. It then fills SDKConfig.privateDict
 * with a device value for each event parameter the configuration lists, and records parameters it
 * has no value for in developerDict. The other three functions hand the request to
 * QuimeraAPIService.apiCall and add only the wait, the logging and a final crash report. All state
 * is shared through the SDKConfig singleton, which these functions read and write directly.
 */
package com.milavia.quimera.modules

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.InterfaceAPIService
import com.milavia.quimera.backend.QuimeraAPIService
import com.milavia.quimera.backend.models.MilaviaResponse
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Log
import com.milavia.quimera.tools.Tools
import java.util.Locale
import kotlinx.coroutines.delay
import retrofit2.Response

object Init {
    /**
     * Used as the path prefix sent with each call and in logged URLs, for example "init/config".
     */
    private const val moduleName = "init"

    /**
     * Method that call QuimeraAPIService when is called 'Config' method.
     * @param fromError From error recovering flow, keeps the previous private values of the developer keys.
     * @param recoverError Select recover failed Service or not
     * @param retryError Retry call, the config flag is only set when it is false.
     * @param attemptNumber It's tells the attemt calls to start recover from errors.
     */
    suspend fun config(
        fromError: Boolean = false,
        recoverError: Boolean = false,
        retryError: Boolean = false,
        attemptNumber: Int = 0
    ) {
        // Only a fresh top-level call with every argument at its default wipes stored preferences
        // and tokens. Retries and recovery calls keep what earlier attempts or the developer
        // stored.
        if (!fromError && !retryError && !recoverError && attemptNumber == 0) {
            SDKConfig.resetSharedPreferencesAndTokens()
        }

        if (recoverError) Log.logErrorRecovering("config")
        // Cleared before the request, so every failed attempt leaves it false. Only a 2xx response
        // sets it back to true.
        SDKConfig.configLandedState = false
        try {
            Log.logGeneralMsg(
                "STARTING CONFIG"
            )

            Log.logRequestMsg(
                "${SDKConfig.baseUrl}init/config",
                SDKConfig.tokens.getTokensForLog(SDKConfig.sdkVersion),
                null
            )

            val retrofit = QuimeraAPIService.getRetrofit(SDKConfig.baseUrl).create(
                InterfaceAPIService::class.java
            )

            val response: Response<MilaviaResponse> = retrofit.config(
                SDKConfig.sdkVersion,
                SDKConfig.tokens.apiToken,
                SDKConfig.tokens.gameOperation,
                "${moduleName}/config"
            )

            // For 4xx responses the error body is parsed as a MilaviaResponse, so error_value, code
            // and msg can be read below. 5xx and other codes give a null body, and the retry path
            // below does not depend on it.
            val responseBody = if (response.isSuccessful) {
                response.body()
            } else if (response.code() in 400..499) {
                val gson = Gson()
                val body = response.errorBody()?.string()
                val type = object : TypeToken<MilaviaResponse>() {}.type
                // Gson returns null for a null body. Malformed JSON throws, which the catch below
                // turns into a retry.
                gson.fromJson(body, type) as MilaviaResponse?
            } else {
                null
            }

            if (response.isSuccessful) {
                Log.logResponseMsg("${SDKConfig.baseUrl}${moduleName}/config", responseBody)

                SDKConfig.configLandedState = true

                // Read on every successful config and stored as "manufacturer", so the next run
                // can report it as old_manufacturer.
                val android_id = Settings.Secure.getString(
                    SDKConfig.context.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                val previousManufacturer = SDKConfig.sharedPreferences.getString(
                    "manufacturer", android_id
                )
                SDKConfig.sharedPreferences.edit().putString("manufacturer", android_id).apply()

                var lastPrivate = mapOf<String, String?>()
                if (fromError) lastPrivate = SDKConfig.privateDict.toMap()
                SDKConfig.configWW = responseBody?.data
                SDKConfig.sharedPreferences.edit()
                    .putString("configWW", Gson().toJson(SDKConfig.configWW)).apply()
                val events = responseBody?.data?.events_list
                events?.let { ls ->
                    for (event in ls) {
                        for (param in event.params) {
                            // Only missing or empty entries are filled, so values already present,
                            // such as a user_id stored by login, are not overwritten.
                            if (SDKConfig.privateDict[param] == null || SDKConfig.privateDict[param] == "") {
                                // Known parameter names map to values read from the device; any
                                // other name gives null. For example, if Build.VERSION.RELEASE is
                                // "13", version_os becomes "Android13" with no space, and a
                                // default locale of en_US gives lang "en_US".
                                val value = when (param) {
                                    "device_name" -> Build.MANUFACTURER + " " + Build.DEVICE + " (" + Build.PRODUCT + ")"
                                    "bundle_id" -> SDKConfig.context.packageName
                                    "user_id" -> ""
                                    "purchase_json" -> ""
                                    "country" -> (SDKConfig.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkCountryIso
                                    "lang" -> Locale.getDefault().toString()
                                    "store" -> "google play"
                                    "version_os" -> "Android" + Build.VERSION.RELEASE
                                    "connection_type" -> Tools.getConnectionType()
                                    "isp" -> (SDKConfig.context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).networkOperatorName
                                    "user_agent" -> System.getProperty("http.agent")
                                    "manufacturer" -> android_id
                                    "old_manufacturer" -> {
                                        // Falls back to the current id when nothing was stored
                                        // before, or the stored value is empty.
                                        if (previousManufacturer.isNullOrEmpty()) android_id else previousManufacturer
                                    }
                                    "referrer" -> ""
                                    "version_sdk" -> SDKConfig.sdkVersion
                                    "ip" -> Tools.getCurrentIP()
                                    "response_code" -> ""
                                    else -> null
                                }

                                if (SDKConfig.privateDict["device_name"] == "") {
                                    SDKConfig.privateDict.put("device_name", Build.PRODUCT)
                                }
                                SDKConfig.privateDict.put(param, value)
                                // Parameters the SDK has no source for end up in developerDict
                                // with a null value, and also as null in privateDict.
                                if (value == null) {
                                    SDKConfig.developerDict.put(param, value)
                                }
                            }
                        }
                    }
                }

                // In the recovery flow, each developerDict key gets back its value from before
                // this call. A key that was absent from the snapshot becomes null.
                if (fromError) {
                    for (item in SDKConfig.developerDict) {
                        SDKConfig.privateDict[item.key] = lastPrivate[item.key]
                    }
                }

                // Persists json_version and both dictionaries, so they can be read again after a
                // restart.
                SDKConfig.sharedPreferences.edit()
                    .putString("json_version", responseBody?.data?.json_version).apply()
                SDKConfig.sharedPreferences.edit()
                    .putString("developerDict", Gson().toJson(SDKConfig.developerDict)).apply()
                SDKConfig.sharedPreferences.edit()
                    .putString("privateDict", Gson().toJson(SDKConfig.privateDict)).apply()
                SDKConfig.sharedPreferences.edit()
                    .putString("configWW", Gson().toJson(SDKConfig.configWW)).apply()
            } else if (response.code() in 400..499) {
                Log.logResponseMsg("${SDKConfig.baseUrl}${moduleName}/config", responseBody)

                // error_value decides the outcome. "001" and "002" are only reported, "003" to
                // "026" are retried, and any other value, including a null body, is reported with
                // code and msg.
                when (responseBody?.data?.error_value) {
                    "001", "002" -> {
                        Error.sendToCrashlytics(
                            "Config failed: CodError: ${responseBody?.data?.code}: ${responseBody?.data?.msg}",
                            null
                        )
                    }
                    // Retried error codes
                    "003", "004", "005", "006", "007", "008", "009",
                    "010", "011", "012", "013", "014", "015", "016", "017", "018", "019",
                    "020", "021", "022", "023", "024", "025", "026" -> {
                        // attemptNumber indexes attemptTime, so retries 1 to 3 wait attemptTime[0]
                        // to attemptTime[2] seconds, and config runs at most four times. For
                        // example, an attemptTime[0] of 5 delays the first retry by 5000 ms.
                        if (attemptNumber < 3) {
                            Log.logErrorNewAttemptWait("config", attemptNumber)
                            delay(SDKConfig.attemptTime[attemptNumber] * 1000L)
                            Log.logErrorNewAttempt("config", attemptNumber + 1)
                            // The nested call is awaited and gets retryError = true, so it neither
                            // resets preferences nor sets configFlag itself.
                            config(retryError = true, attemptNumber = attemptNumber + 1)
                        } else {
                            Log.logErrorMsg(
                                "Config recover failed - error send to crashlytic", null
                            )

                            Error.sendToCrashlytics(
                                "Config method not landed. CodError: ${responseBody?.data?.error_value} ",
                                null
                            )
                            // Set only after the retries run out, not for "001", "002" or unlisted
                            // codes.
                            SDKConfig.configErrorFlag = true
                        }
                    }
                    else -> {
                        Error.sendToCrashlytics(
                            "${responseBody?.data?.code}: ${responseBody?.data?.msg}", null
                        )
                    }
                }
            } else {
                // 5xx and any other non-2xx, non-4xx status is retried without looking at the
                // body, which is null here.
                if (attemptNumber < 3) {
                    Log.logErrorNewAttemptWait("config", attemptNumber)
                    delay(SDKConfig.attemptTime[attemptNumber] * 1000L)
                    Log.logErrorNewAttempt("config", attemptNumber + 1)
                    config(retryError = true, attemptNumber = attemptNumber + 1)
                } else {
                    Log.logErrorMsg(
                        "Config recover failed - error send to crashlytic", null
                    )

                    Error.sendToCrashlytics(
                        "Config method not landed - CodError: ${responseBody?.data?.error_value} ",
                        null
                    )
                    SDKConfig.configErrorFlag = true
                }
            }
        } catch (e: Exception) {
            // Network failures, parse errors and any other exception follow the same retry
            // schedule. After the last attempt this branch reports the exception but does not set
            // configErrorFlag.
            if (attemptNumber < 3) {
                Log.logErrorNewAttemptWait("config", attemptNumber)
                delay(SDKConfig.attemptTime[attemptNumber] * 1000L)
                Log.logErrorNewAttempt("config", attemptNumber + 1)
                config(retryError = true, attemptNumber = attemptNumber + 1)
            } else {
                Log.logErrorMsg(
                    "Config recover failed - error send to crashlytic", null
                )

                Error.sendToCrashlytics(
                    "Config method not landed ", e
                )
            }
        }
        // Only the outermost call sets configFlag, and only after every nested retry has returned,
        // so the flag means config has finished, whether or not it landed. configLandedState tells
        // which.
        if (!retryError) {
            SDKConfig.configFlag = true
        }
    }

    /**
     * Method that call QuimeraAPIService when is called 'first_open' method.
     * @param attemptNumber It's tells the attemt calls to start recover from errors.
     */
    suspend fun first_open(attemptNumber: Int) {
        try {
            // Attempts are numbered from 0. Attempt n > 0 first waits attemptTime[n - 1] seconds,
            // so values 0 to 3 make a request and anything above 3 only reports.
            if (attemptNumber <= 3) {
                if (attemptNumber > 0) {
                    Log.logErrorNewAttemptWait(
                        "first_open",
                        (attemptNumber - 1)
                    )
                    delay(SDKConfig.attemptTime[(attemptNumber - 1)] * 1000L)
                    Log.logErrorNewAttempt(
                        "first_open",
                        attemptNumber
                    )
                }

                // The referrer is fetched again before each attempt and overwrites any value in
                // privateDict.
                SDKConfig.privateDict.put("referrer", Tools.fetchReferrerUrl())

                // apiCall receives attemptNumber with recoverError false. Within this function,
                // only an exception leads to another attempt.
                QuimeraAPIService.apiCall("first_open", "${moduleName}/first_open", attemptNumber, false)
            } else {
                // The last error code saved in preferences goes into the report; it is "" when
                // none was stored.
                val errMsg = SDKConfig.sharedPreferences.getString("codError", "")
                Log.logErrorMsg(
                    "first_open recover failed - error send to crashlytic", null
                )

                Error.sendToCrashlytics(
                    "first_open calls max attempts with errors. CodError: $errMsg", null
                )
            }
        } catch (e: Exception) {
            // An exception on attempt 3 is reported. Earlier ones recurse with the next number,
            // which then waits before calling again.
            if (attemptNumber >= 3) {
                Log.logErrorMsg(
                    "first_open: ${e.javaClass.canonicalName}",
                    e
                )

                Error.sendToCrashlytics(
                    "",
                    e
                )
            } else {
                first_open(attemptNumber + 1)
            }
        }
    }

    /**
     * Method that call QuimeraAPIService when is called 'login' method.
     * @param attemptNumber It's tells the attemt calls to start recover from errors.
     * @param recoverError Select recover failed Service or not
     * @return Boolean => User setted
     */
    suspend fun login(
        attemptNumber: Int,
        recoverError: Boolean = false
    ): Boolean {
        try {
            if (attemptNumber <= 3) {
                // In recovery mode the backoff wait is skipped and only the recovery is logged.
                if (attemptNumber > 0 && !recoverError) {
                    Log.logErrorNewAttemptWait(
                        "login",
                        (attemptNumber - 1)
                    )
                    delay(SDKConfig.attemptTime[(attemptNumber - 1)] * 1000L)
                    Log.logErrorNewAttempt(
                        "login",
                        attemptNumber
                    )
                } else if (recoverError) {
                    Log.logErrorRecovering("login")
                }

                val userId = QuimeraAPIService.apiCall(
                    "login", "${moduleName}/login", attemptNumber, recoverError
                )
                // The id is written into privateDict, and both the whole dictionary and a separate
                // "userId" entry are saved, so both survive a restart.
                if (userId != null) {
                    SDKConfig.privateDict.put("user_id", userId)
                    SDKConfig.sharedPreferences.edit()
                        .putString("privateDict", Gson().toJson(SDKConfig.privateDict)).apply()
                    SDKConfig.sharedPreferences.edit().putString("userId", userId).apply()
                    return true
                }
            } else {
                val errMsg = SDKConfig.sharedPreferences.getString("codError", "")
                Log.logErrorMsg(
                    "login recover failed - error send to crashlytic", null
                )

                Error.sendToCrashlytics(
                    "login calls max attempts with errors. CodError: $errMsg", null
                )
                return false
            }
        } catch (e: Exception) {
            if (attemptNumber >= 3) {
                Log.logErrorMsg(
                    "login: ${e.javaClass.canonicalName}",
                    e
                )

                Error.sendToCrashlytics(
                    "",
                    e
                )

                return false
            } else {
                // The retry drops recoverError, so later attempts use the normal backoff wait even
                // when the first one was a recovery.
                return login(attemptNumber + 1)
            }
        }
        // Reached when apiCall returned null on attempts 0 to 3.
        return false
    }

    /**
     * Method that call QuimeraAPIService when is called 'open_app' method.
     * @param attemptNumber It's tells the attemt calls to start recover from errors.
     */
    suspend fun open_app(attemptNumber: Int) {
        // Uses the same attempt numbering and waits as first_open, without setting the referrer.
        try {
            if (attemptNumber <= 3) {
                if (attemptNumber > 0) {
                    Log.logErrorNewAttemptWait(
                        "open_app",
                        (attemptNumber - 1)
                    )
                    delay(SDKConfig.attemptTime[(attemptNumber - 1)] * 1000L)
                    Log.logErrorNewAttempt(
                        "open_app",
                        attemptNumber
                    )
                }

                QuimeraAPIService.apiCall("open_app", "${moduleName}/open_app", attemptNumber, false)
            } else {
                val errMsg = SDKConfig.sharedPreferences.getString("codError", "")
                Log.logErrorMsg(
                    "open_app recover failed - error send to crashlytic", null
                )

                Error.sendToCrashlytics(
                    "open_app calls max attempts with errors. CodError: $errMsg", null
                )
            }
        } catch (e: Exception) {
            if (attemptNumber >= 3) {
                Log.logErrorMsg(
                    "open_app: ${e.javaClass.canonicalName}",
                    e
                )

                Error.sendToCrashlytics(
                    "",
                    e
                )
            } else {
                // Retried only for exceptions before attempt 3. Each nested call waits
                // attemptTime[attemptNumber] seconds before requesting again.
                open_app(attemptNumber + 1)
            }
        }
    }
}
