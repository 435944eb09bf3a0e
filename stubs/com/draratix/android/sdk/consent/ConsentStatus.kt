// Stand-in for the DraraTix SDK's consent status (com.draratix.android.sdk.consent), which is not served.
package com.draratix.android.sdk.consent

enum class ConsentStatus {
    CONSENT_GIVEN,
    CONSENT_DECLINED,
    CONSENT_STATUS_UNKNOWN
}
