package com.draratix.android

import android.content.Context
import android.util.Log
import com.draratix.android.sdk.core.DraraTix

/**
 * Initializes the DraraTix SDK for the custom events: once per distributor id, later requests for the same id succeed
 * at once.
 */
object DraraTixInitController {
    private const val TAG = "DraraTixInitController"
    private var initializedDistributorId: String? = null

    fun initializeSDKWithDistributorId(
        appContext: Context,
        distributorId: String,
        isUnderAgeKid: Boolean,
        onSuccess: () -> Unit,
        onFailure: () -> Unit
    ) {
        DraraTix.setAgeRestrictedUser(isUnderAgeKid)
        if (distributorId == initializedDistributorId) {
            onSuccess()
            return
        }
        DraraTix.initialize(appContext.applicationContext, distributorId) { (isSuccess, message) ->
            Log.d(TAG, "onInitialized $isSuccess: $message")
            if (isSuccess) {
                initializedDistributorId = distributorId
                onSuccess()
            } else {
                onFailure()
            }
        }
    }
}
