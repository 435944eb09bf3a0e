package com.drabenex.xmediator.mediation.pangle.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val pangleLogTag = Category("NW-PANGLE")

// Log category shared by the Pangle params.
internal val Category.Companion.pangle: Category
    get() = pangleLogTag
