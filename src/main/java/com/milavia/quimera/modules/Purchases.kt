package com.milavia.quimera.modules

import com.milavia.quimera.SDKConfig
import com.milavia.quimera.backend.QuimeraAPIService
import com.milavia.quimera.tools.Error
import com.milavia.quimera.tools.Log
import kotlinx.coroutines.delay

internal object Purchases{
    private const val moduleName = "purchases"

    /**
     * This method is responsible for send on MilaviaAPI the information about purchase
     * @param purchaseCode the code responding the purchase (Success or not)
     * @param purchaseData the json received from google play that means the information about the purchase
     * @param attemptNumber number of the current attempt
     */
    suspend fun purchase (purchaseCode: String, purchaseData: String, attemptNumber: Int){
        try {
            if(attemptNumber > 3){
                val codError = SDKConfig.sharedPreferences.getString("codError","")
                Log.logErrorMsg("purchase recover failed - error send to crashlytic", null)
                Error.sendToCrashlytics("purchase calls max attempts with errors. CodError: $codError", null)
            }else {
                if (attemptNumber > 0) {
                    Log.logErrorNewAttemptWait("purchase", (attemptNumber - 1))
                    // Suspends rather than blocking the thread. For example, attempt 2 waits
                    // attemptTime[1] seconds.
                    delay((SDKConfig.attemptTime[(attemptNumber - 1)] * 1000).toLong())
                    Log.logErrorNewAttempt("purchase", attemptNumber)
                }
                // For "-500", response_code and purchase_json keep whatever privateDict already
                // holds.
                if(purchaseCode != "-500"){
                    SDKConfig.privateDict["response_code"] = purchaseCode
                    SDKConfig.privateDict["purchase_json"] = purchaseData
                }

                QuimeraAPIService.apiCall("purchase", "${moduleName}/purchase", attemptNumber, false)
            }
        }catch (exp: Exception) {
            // A failure on attempt 3 is reported here, so this catch never calls purchase with an
            // attemptNumber above 3.
            if (attemptNumber >= 3) {
                Log.logErrorMsg("purchase: ${exp.javaClass.canonicalName}", exp)
                Error.sendToCrashlytics("", exp)
            } else{
                purchase(purchaseCode, purchaseData, attemptNumber + 1)
            }
        }
    }
}
