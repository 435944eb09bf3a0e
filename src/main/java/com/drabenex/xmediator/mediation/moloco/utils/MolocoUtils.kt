/*
 * Supplies the Moloco log category and formats a MolocoAdError into a message.
 */
package com.drabenex.xmediator.mediation.moloco.utils

import com.drabenex.xmediator.core.utils.logging.Category
import com.moloco.sdk.publisher.MolocoAdError

private val logCategory = Category("NW-Moloco")

internal val Category.Companion.moloco
    get() = logCategory

/**
 * The message shows the ad unit, the error type's name and ordinal, then the description.
 */
internal fun MolocoAdError.buildAdErrorMessage() =
    "Moloco error on $adUnitId: ${errorType.name} (${errorType.ordinal}) - $description"
