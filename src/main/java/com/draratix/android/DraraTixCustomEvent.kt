/*
 * Reports fixed version numbers to the Google Mobile Ads mediation framework, and reports
 * initialization success at once without reading the context or the mediation configurations.
 */
package com.draratix.android

import android.content.Context
import com.google.android.gms.ads.VersionInfo
import com.google.android.gms.ads.mediation.Adapter
import com.google.android.gms.ads.mediation.InitializationCompleteCallback
import com.google.android.gms.ads.mediation.MediationConfiguration

open class DraraTixCustomEvent : Adapter() {
    override fun getSDKVersionInfo(): VersionInfo {
        // The version string is split on dots, so "6.4.3" gives major 6, minor 4 and patch 3.
        val versionString = "6.4.3"
        val splits = versionString.split(".").toTypedArray()

        val major = splits[0].toInt()
        val minor = splits[1].toInt()
        val patch = splits[2].toInt()

        return VersionInfo(major, minor, patch)
    }

    override fun getVersionInfo(): VersionInfo {
        val major = 0
        val minor = 0
        val patch = 550

        return VersionInfo(major, minor, patch)
    }

    override fun initialize(
        context: Context,
        initializationCompleteCallback: InitializationCompleteCallback,
        mediationConfiguration: List<MediationConfiguration>
    ) {
        // Succeeds immediately on every call.
        initializationCompleteCallback.onInitializationSucceeded()
    }
}
