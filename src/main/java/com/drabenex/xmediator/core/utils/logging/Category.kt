package com.drabenex.xmediator.core.utils.logging

/**
 * A log category; its name is the logcat tag. Networks add theirs as Category.Companion
 * extensions.
 */
data class Category(val name: String) {
    companion object
}
