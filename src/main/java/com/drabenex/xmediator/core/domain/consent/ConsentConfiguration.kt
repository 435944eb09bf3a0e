package com.drabenex.xmediator.core.domain.consent

/**
 * The user's privacy choices; null means not given.
 */
data class ConsentConfiguration(val doNotSell: Boolean?)
