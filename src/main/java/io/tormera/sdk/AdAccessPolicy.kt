package io.tormera.sdk

/**
 * Decides whether an ad of a type may be shown now: success, or a failure holding the ShowError.
 */
internal interface AdAccessPolicy {
    fun checkAccess(type: AdType): Result<Boolean>
}
