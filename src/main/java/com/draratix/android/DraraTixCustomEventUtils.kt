package com.draratix.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.util.Log
import com.google.android.gms.ads.mediation.MediationAdLoadCallback
import org.json.JSONException
import org.json.JSONObject

private const val TAG = "DraraTixCustomEvent"

/** The key under which the Mobile Ads SDK hands a custom event the parameter text set for its ad unit. */
private const val SERVER_PARAMETER_KEY = "parameter"

/** An ad needs a live Activity to be shown in. */
internal fun isInvalidContext(context: Context): Boolean =
    context !is Activity || context.isFinishing || context.isDestroyed

/** The ad unit's parameter is a JSON object: {"distributorId": "...", "placementName": "..."}. */
internal fun getParametersFromBundle(serverParameters: Bundle): JSONObject? =
    serverParameters.getString(SERVER_PARAMETER_KEY)?.let {
        try {
            JSONObject(it)
        } catch (e: JSONException) {
            Log.e(TAG, "Server parameter is not a JSON object: $it")
            null
        }
    }

internal fun getDistributorId(parameters: JSONObject): String? =
    parameters.optString("distributorId").takeIf { it.isNotBlank() }

internal fun getPlacementName(parameters: JSONObject, defaultName: String): String =
    parameters.optString("placementName").ifBlank { defaultName }

internal fun onFailure(callback: MediationAdLoadCallback<*, *>, errorCode: Int, message: String) {
    Log.e(TAG, message)
    callback.onFailure(errorCode, message)
}
