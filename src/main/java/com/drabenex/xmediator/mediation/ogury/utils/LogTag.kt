package com.drabenex.xmediator.mediation.ogury.utils

import com.drabenex.xmediator.core.utils.logging.Category

private val oguryLogTag = Category("NW-OGURY")

// Log category shared by the Ogury adapters.
internal val Category.Companion.ogury: Category
    get() = oguryLogTag
