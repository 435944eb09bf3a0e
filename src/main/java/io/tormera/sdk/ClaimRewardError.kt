/*
 * An exception that carries the reason a reward claim failed as a Type. Each Type is tied to a
 * string resource whose text is read through description(context).
 */
package io.tormera.sdk

import android.content.Context

class ClaimRewardError(
    type: Type,
    message: String? = null
) : Exception(message) {

    val type = type

    enum class Type(private val descriptionId: Int) {
        NOT_INITIALIZED(R.string.claim_rewards_error_not_initialized),
        NO_UNCLAIMED_REWARDS(R.string.claim_rewards_error_no_unclaimed_rewards),
        NO_CONNECTION(R.string.claim_rewards_error_no_connection),
        AD_SHOWING(R.string.claim_rewards_error_ad_showing),
        INTERNAL_ERROR(R.string.claim_rewards_error_internal_error),
        FORCE_CLOSED_BY_SYSTEM(R.string.claim_rewards_error_force_closed_by_system),
        FORCE_CLOSED_BY_APPLICATION(R.string.claim_rewards_error_force_closed_by_application);

        /**
         * Computed once per constant by passing the enum name to NameFormatter.
         */
        internal val nameBeautified: String = NameFormatter.format(name)

        fun description(context: Context): String {
            // Looked up on each call, so the text comes from the resources of the given context.
            return context.resources.getString(descriptionId)
        }
    }
}
