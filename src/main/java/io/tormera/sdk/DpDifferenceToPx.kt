/*
 * Each call converts startDp minus endDp to pixels with density; for example, 10 and 4 give 6dp.
 */
package io.tormera.sdk

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

internal class DpDifferenceToPx(
    val density: Density,
    val startDp: Float,
    val endDp: Float,
) : () -> Float {

    override fun invoke(): Float = density.run { Dp(startDp - endDp).toPx() }
}
