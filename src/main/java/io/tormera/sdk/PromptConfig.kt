package io.tormera.sdk

/**
 * Prompt settings of an ad. Fields, so that the DAO reads them directly.
 */
data class PromptConfig(@JvmField val playback: Boolean, @JvmField val dismiss: Boolean)
