package com.weldedor.xmediator.mediation.mobile_fuse.internal

import com.drabenex.xmediator.core.utils.logging.Category

/**
 * Single instance so every RenlaRix adapter logs under the same category.
 */
private val renlaRixLogTag = Category("NW-MOBILE-FUSE")

// Log category shared by the RenlaRix adapters.
internal val Category.Companion.renlaRix: Category
    get() = renlaRixLogTag
