package com.milavia.quimera

import com.google.gson.Gson
import com.milavia.quimera.modules.Init
import com.milavia.quimera.modules.Purchases

/**
 * Runs config for Quimera.getConfig, which waits until it sets SDKConfig.configFlag.
 */
internal suspend fun quimeraGetConfig() {
    Init.config()
}

/**
 * Runs after Quimera.setConfig merged the developer's values: stores privateDict, sends first_open once per
 * install, then login and, once logged in, open_app.
 */
internal suspend fun setConfigCoroutine() {
    SDKConfig.sharedPreferences.edit().putString("privateDict", Gson().toJson(SDKConfig.privateDict)).apply()
    if (!SDKConfig.sharedPreferences.getBoolean("firstOpen", false)) {
        Init.first_open(0)
        SDKConfig.sharedPreferences.edit().putBoolean("firstOpen", true).apply()
    }
    if (Init.login(0)) {
        Init.open_app(0)
    }
}

internal suspend fun sendPurchaseInfoCoroutine(purchaseCode: String, purchaseJson: String) {
    Purchases.purchase(purchaseCode, purchaseJson, 0)
}
