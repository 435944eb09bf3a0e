// Stand-in for the Google Mobile Ads SDK's request and version types (com.google.android.gms.ads), which are not
// served: only the members that the AdMob custom events call.
package com.google.android.gms.ads

object AdRequest {
    const val ERROR_CODE_NO_FILL = 3
}

object RequestConfiguration {
    const val TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED = -1
    const val TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1
}

data class AdSize(val width: Int, val height: Int)

data class VersionInfo(val majorVersion: Int, val minorVersion: Int, val microVersion: Int)
