/*
 * Wraps an ad-show failure as an exception that carries a Type, so callers can branch on the type
 * and still read the optional message.
 */
package io.tormera.sdk

/**
 * Error of showing an ad, by type with an optional message.
 */
class ShowError(
    val type: Type,
    message: String? = null
) : Exception(message) {

    enum class Type {
        ALREADY_SHOWING,
        CLAIM_REWARD_SCREEN_SHOWING,
        ERROR_WHILE_SHOWING,
        FORCE_CLOSED_BY_APPLICATION,
        FORCE_CLOSED_BY_SYSTEM,
        INTERNAL_ERROR,
        MEDIA_FILE_NOT_FOUND,
        MEDIA_PLAYER_ERROR,
        NO_AD_AVAILABLE,
        NOT_INITIALIZED,
        OFFLINE_ADS_DISABLED,
        ONLINE_ADS_DISABLED,
        SKIPPED;

        /**
         * The text comes from NameFormatter applied to the constant's name, so renaming a constant
         * changes this text.
         */
        fun getNameBeautified(): String = NameFormatter.format(name)
    }
}
