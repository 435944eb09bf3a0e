/*
 * Gson maps each snake_case JSON key onto its property through the SerializedName annotations.
 * Each accessor below returns its property unchanged, so a missing key stays null and never turns
 * into false or zero.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * The SDK configuration served with the manifest. Each value is null when the server leaves it
 * out, and callers pick their own default.
 */
data class SdkConfig(
    @SerializedName("cache_ttl")
    val cacheTtl: Long? = null,
    @SerializedName("sync_enabled")
    val syncEnabled: Boolean? = null,
    @SerializedName("breath_item_disabled")
    val breathItemDisabled: Boolean? = null,
    @SerializedName("toggle_item_disabled")
    val toggleItemDisabled: Boolean? = null,
    @SerializedName("start_muted")
    val startMutedValue: Boolean? = null,
    @SerializedName("foreground_cta_delay")
    val foregroundCtaDelay: Int? = null,
    @SerializedName("background_cta_delay")
    val backgroundCtaDelay: Int? = null,
    @SerializedName("blocking_delay")
    val blockingDelay: Int? = null,
) {
    fun isSyncEnabled(): Boolean? = syncEnabled

    fun isBreathItemDisabled(): Boolean? = breathItemDisabled

    fun isToggleItemDisabled(): Boolean? = toggleItemDisabled

    /**
     * This accessor returns startMutedValue, which is read from the start_muted key.
     */
    fun startMuted(): Boolean? = startMutedValue

    /**
     * This returns the raw foreground_cta_delay value without converting it.
     */
    fun foregroundCtaDelaySeconds(): Int? = foregroundCtaDelay

    fun backgroundCtaDelaySeconds(): Int? = backgroundCtaDelay

    fun blockingDelaySeconds(): Int? = blockingDelay
}
