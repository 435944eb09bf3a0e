package io.tormera.sdk

/**
 * Ad settings kept in storage. The skip and prompt settings may be absent.
 */
data class StorableAdConfig(val cpi: Double, val skip: SkipConfig?, val prompt: PromptConfig?, val audioMuted: Boolean)
