// Stand-in for the Moloco SDK's privacy settings (not served by any registry): keeps the last settings given.
package com.moloco.sdk.publisher.privacy

object MolocoPrivacy {
    var privacySettings = PrivacySettings(null, null, null)
        private set

    fun setPrivacy(settings: PrivacySettings) {
        privacySettings = settings
    }

    data class PrivacySettings(val isUserConsent: Boolean?, val isAgeRestrictedUser: Boolean?, val isDoNotSell: Boolean?)
}
