/*
 * Forwards messages and exceptions to Crashlytics when crashlytic is set; a null exception is
 * replaced by one carrying msg.
 */
package com.milavia.quimera.tools

import com.google.firebase.crashlytics.FirebaseCrashlytics

internal object Error {

    var crashlytic: FirebaseCrashlytics? = null

    fun sendToCrashlytics(msg: String?, exp: Exception?) {
        if (!msg.isNullOrEmpty())
            crashlytic?.log("$msg")
        crashlytic?.recordException(exp ?: Exception(msg))
    }

}
