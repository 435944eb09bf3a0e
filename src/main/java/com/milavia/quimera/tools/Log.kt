package com.milavia.quimera.tools

import com.google.gson.Gson
import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.models.MilaviaResponse
import android.util.Log as AndroidLog

/**
 * Every line is tagged "Quimera <sdkVersion> - " so all SDK output can be filtered together.
 */
internal object Log{

    /**
     * This method is responsible to logger utility for errors
     * @param msg a personalized filed to custom your log
     * @param e the exception thrown (if it exists)
     */
    fun logErrorMsg(msg: String, e: Exception?){
        if(e != null)
            // The full stack trace is written to logcat along with the message.
            AndroidLog.println(AndroidLog.ERROR, "Quimera ${SDKConfig.sdkVersion} - ","An error has ocurred - msg: $msg - exception msg: ${e.message} - exception stack trace: ${AndroidLog.getStackTraceString(e)}")
        else
            AndroidLog.println(AndroidLog.ERROR, "Quimera ${SDKConfig.sdkVersion} - ","An error has ocurred - msg: $msg")
    }

    /**
     * This method is responsible to indicate the attempt number to recover the error
     * @param method the method name that welcome the error
     * @param attemptNumber number of attempts
     */
    fun logErrorNewAttempt(method: String, attemptNumber: Int){
        // Logged at ERROR level even though it reports a retry, not a new failure.
        AndroidLog.println(AndroidLog.ERROR, "Quimera ${SDKConfig.sdkVersion} - ","ERROR RECOVER: Trying $method again, attempt number: $attemptNumber")
    }

    /**
     * This method is responsible to indicate the seconds waiting to do the next attempt
     * @param method the method name that welcome the error
     * @param attemptNumber number of attempts
     */
    fun logErrorNewAttemptWait(method: String, attemptNumber: Int){
        // attemptNumber here is an index into attemptTime. Purchases passes attempt - 1, so
        // attempt 1 shows attemptTime[0]. An index outside the array throws.
        AndroidLog.println(AndroidLog.ERROR, "Quimera ${SDKConfig.sdkVersion} - ","Error detected on $method -  waiting for retry in  ${SDKConfig.attemptTime[attemptNumber]}  seconds")
    }

    /**
     * This method is responsible to indicate the current method recovering
     * @param method the method name that welcome the error
     */
    fun logErrorRecovering(method: String){
        AndroidLog.println(AndroidLog.ERROR, "Quimera ${SDKConfig.sdkVersion} - ","ERROR RECOVER: Calling $method method again to recover")
    }

    /**
     * This method is responsible to get and sends the logs of requests
     * @param url request url
     * @param headers headers of request
     * @param params parameters of request
     */
    fun logRequestMsg(url: String, headers: MutableMap<String, String>, params: MutableMap<String, String>?){
        // Headers and params are written in full at INFO level. Gson writes a null params as
        // "null".
        AndroidLog.println(AndroidLog.INFO, "Quimera ${SDKConfig.sdkVersion} - ","URL: {$url} -> HEADERS: ${Gson().toJson(headers)} -> PARAMETERS: ${Gson().toJson(params)}")
    }

    /**
     * This method is responsible to get and sends the logs of responses
     * @param url response url
     * @param response the response JsonBase object
     */
    fun logResponseMsg(url: String, response: MilaviaResponse?){
        // A null response is logged as fixed text instead of being serialized.
        AndroidLog.println(AndroidLog.INFO, "Quimera ${SDKConfig.sdkVersion} - ","URL: {$url} -> RESPONSE: ${if(response == null) "There is no response from quimera backend" else Gson().toJson(response)}")
    }

    /**
     * This method is responsible to sends a personalized msg
     * @param msg field to send a personalized message
     */
    fun logGeneralMsg(msg: String){
        AndroidLog.println(AndroidLog.INFO, "Quimera ${SDKConfig.sdkVersion} - ",msg)
    }
}
