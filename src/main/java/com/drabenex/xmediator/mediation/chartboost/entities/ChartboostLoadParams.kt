/*
 * Holds the Chartboost ad location and mediation info for one load.
 */
package com.drabenex.xmediator.mediation.chartboost.entities

import com.chartboost.sdk.Mediation

data class ChartboostLoadParams(
    val adLocation: String,
    val mediation: Mediation
)
