/*
 * An exception for initialization failures. Each Type is tied to a string resource read through
 * description(context) and carries a name formatted by NameFormatter.
 */
package io.tormera.sdk

import android.content.Context

class InitError(
    type: Type,
    message: String? = null
) : Exception(message) {

    val type = type

    enum class Type(private val descriptionId: Int) {
        INVALID_API_KEY(R.string.init_error_invalid_api_key_format),
        INVALID_API_KEY_FOR_BUNDLE_ID(R.string.init_error_invalid_api_key_for_bundle_id),
        INTERNAL_ERROR(R.string.init_error_internal_error);

        internal val nameBeautified: String = NameFormatter.format(name)

        fun description(context: Context): String {
            return context.resources.getString(descriptionId)
        }
    }
}
