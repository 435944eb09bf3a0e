// Stand-in for the DraraTix ads SDK entry point (com.draratix.android.sdk.core), which is not served. Plain: no ad
// network is contacted. Initialization succeeds for a well-formed distributor id (letters, digits, '-' and '_') and
// fails for any other; callbacks are called at once on the caller's thread. Consent values are kept and readable.
package com.draratix.android.sdk.core

import android.content.Context
import com.draratix.android.sdk.consent.ConsentStatus
import com.draratix.android.sdk.placement.Placement

object DraraTix {
    private val distributorIdPattern = Regex("[A-Za-z0-9_-]+")
    private val placements = HashMap<String, Placement>()

    /** True once an initialization has succeeded; a later failed one does not undo it. */
    var isInitialized = false
        private set
    var consentStatus = ConsentStatus.CONSENT_STATUS_UNKNOWN
        private set
    var isAgeRestrictedUser = false
        private set

    fun setConsentStatus(status: ConsentStatus) {
        consentStatus = status
    }

    fun setAgeRestrictedUser(ageRestricted: Boolean) {
        isAgeRestrictedUser = ageRestricted
    }

    fun initialize(context: Context, distributorId: String, onInitialized: (InitResult) -> Unit) {
        val valid = distributorIdPattern.matches(distributorId)
        isInitialized = isInitialized || valid
        onInitialized(
            if (valid) InitResult(true, "Initialized with distributor $distributorId")
            else InitResult(false, "Invalid distributor id '$distributorId'")
        )
    }

    /** One Placement per name, so its loaded ad is seen by every later lookup of that name. */
    fun getPlacement(name: String): Placement = placements.getOrPut(name) { Placement(name) }
}

data class InitResult(val isSuccess: Boolean, val message: String)

enum class DraraTixErrors {
    NO_AD_AVAILABLE
}
