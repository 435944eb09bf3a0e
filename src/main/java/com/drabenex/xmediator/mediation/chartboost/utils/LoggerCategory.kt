/*
 * Gives Chartboost adapters one shared log category, read as Category.Chartboost.
 */
package com.drabenex.xmediator.mediation.chartboost.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val logCategory = Category("NW-Chartboost")

internal val Category.Companion.Chartboost
    get() = logCategory
