/*
 * Ad settings whose skip and prompt parts Room embeds as prefixed columns.
 */
package io.tormera.sdk

import androidx.room.Embedded

data class StorableAdConfig(@JvmField val cpi: Double, @Embedded(prefix = "skip") @JvmField val skip: SkipConfig?, @Embedded(prefix = "prompt") @JvmField val prompt: PromptConfig?, @JvmField val audioMuted: Boolean)
