package io.tormera.sdk

/**
 * Hands out the current SDK configuration (null until one is set) and the tracking switch.
 */
class ConfigProvider(
    @Volatile var current: SdkConfig? = null,
    @Volatile var trackingEnabled: Boolean = true,
) {
    fun config(): SdkConfig? = current

    fun isTrackingEnabled(): Boolean = trackingEnabled
}
