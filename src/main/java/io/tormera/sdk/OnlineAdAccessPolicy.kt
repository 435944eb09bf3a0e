/*
 * Allows any ad type unless the breath monitor's settings disable online ads, in which case it
 * logs and fails with ONLINE_ADS_DISABLED.
 */
package io.tormera.sdk

internal class OnlineAdAccessPolicy(
    private val breathMonitor: BreathMonitor,
    private val logger: Logger
) : AdAccessPolicy {

    override fun checkAccess(type: AdType): Result<Boolean> {
        return if (!breathMonitor.status.settings.onlineAdsDisabled) {
            Result.success(true)
        } else {
            logger.e()
            Result.failure(ShowError(ShowError.Type.ONLINE_ADS_DISABLED))
        }
    }
}
