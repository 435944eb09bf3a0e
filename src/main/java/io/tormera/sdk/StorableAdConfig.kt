package io.tormera.sdk

/**
 * Ad settings kept in storage. The skip and prompt settings may be absent.
 */
data class StorableAdConfig(@JvmField val cpi: Double, @JvmField val skip: SkipConfig?, @JvmField val prompt: PromptConfig?, @JvmField val audioMuted: Boolean)
