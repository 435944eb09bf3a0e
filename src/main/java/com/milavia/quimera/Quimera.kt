package com.milavia.quimera

import android.content.Context
import android.preference.PreferenceManager
import android.widget.LinearLayout
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.gson.Gson
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Quimera is the main class of the SDK
 */
internal class Quimera(context: Context, crash: FirebaseCrashlytics?): LinearLayout(context) {
    /**
     * Other methods read SDKConfig.context and sharedPreferences, so they are set before anything
     * else runs.
     */
    init{
        /* Adding context and sharedPreferences to SDKConfig */
        SDKConfig.context = context
        SDKConfig.sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        /* Init Firebase New Crashlytics*/
        Error.crashlytic = crash
        // With a null crash, collection is never enabled and every Error.sendToCrashlytics call
        // does nothing.
        Error.crashlytic?.setCrashlyticsCollectionEnabled(true)
    }

    /**
     * This method is responsible for get the config that was previously setted
     * @return A String Map with a developer's configuration
     */
    fun getConfig(): MutableMap<String, String?>?{
        return try{
            Log.logGeneralMsg("SDK GetConfig has been called from application")
            // Reset before launching, so the wait below cannot end on a flag left true by an
            // earlier call.
            SDKConfig.configFlag = false
            // Unconfined starts quimeraGetConfig on the calling thread and keeps it there until
            // its first suspension.
            CoroutineScope(Dispatchers.Unconfined).launch {
                quimeraGetConfig()
            }
            // Spins on the calling thread; getConfig does not return until SDKConfig.configFlag
            // becomes true.
            while (!SDKConfig.configFlag) {}
            Log.logGeneralMsg(
                if (SDKConfig.configErrorFlag) "getConfig: Finished with error"
                else "getConfig: Finished"
            )
            // The dictionary is returned even when configErrorFlag is set.
            return SDKConfig.developerDict
        }catch (exp: Exception){
            Log.logErrorMsg("getConfig: An error has occurred", exp)
            Error.sendToCrashlytics("getConfig: An error has occurred", exp)
            // Null only when an exception is thrown in this method.
            return null
        }
    }

    /**
     * This method is responsible for get the purchaseInfo and send it to milavia
     * @param purchaseCode the code responding the purchase (Success or not)
     * @param purchase_Json the json received from google play that means the information about the purchase
     */
    fun sendPurchaseInfo(purchaseCode: String, purchase_Json: String){
        /* This specific case is used to save the last 'purchase_Json' received in SharedPreferences */
        if(purchaseCode == "-400"){
            // Code "-400" only stores the JSON for later calls and sends nothing.
            SDKConfig.sharedPreferences.edit().putString("purchase_Json", purchase_Json).apply()
            return
        }

        Log.logGeneralMsg("SDK SendPurchaseInfo has been called from application -> PARAMETERS: " +
                "purchaseCode: $purchaseCode - purchase_Json: $purchase_Json")

        // Nothing is sent when recoverState returns false.
        if(SDKConfig.recoverState()) {
            val jsonToSend =
                if (purchaseCode != "0" || (purchaseCode == "0" && purchase_Json == "")) {
                    SDKConfig.sharedPreferences.getString("purchase_Json", "").toString()
                } else
                    purchase_Json

            CoroutineScope(Dispatchers.Unconfined).launch {
                sendPurchaseInfoCoroutine(purchaseCode, jsonToSend)
            }
        }else
            Log.logErrorMsg("Config and state recover not success - sendPurchaseInfo can't be continued", null)

    }

    /**
     * This method set up a new configuration
     * @param params A string Map with a developer's configuration
     */
    fun setConfig(params: MutableMap<String, String>?){
        try {
        Log.logGeneralMsg("SDK SetConfig has been called from application -> PARAMETERS: ${Gson().toJson(params)}")

                // The result is ignored, so the merge and launch below run either way.
                SDKConfig.recoverState()
                /*
                * Check all dictionary values and format the values to String
                * */
                if (!params.isNullOrEmpty()) {
                    for (tempField in params) {
                        // Null values are stored as "", so nothing null is written from here.
                        if (tempField.value == null){
                            SDKConfig.privateDict.put(tempField.key, "")
                        }
                        else {

                            SDKConfig.privateDict.put(tempField.key, tempField.value)
                        }
                    }
                }

            CoroutineScope(Dispatchers.Unconfined).launch {
                setConfigCoroutine()
            }
        }catch (exp: Exception){
            Log.logErrorMsg("setConfig: An error has occurred", exp)
            Error.sendToCrashlytics("setConfig: An error has occurred", exp)
        }
    }
}
