/*
 * Writes lazily built messages to Android logcat at four levels, tagging each line with the
 * category's name.
 */
package com.drabenex.xmediator.core.utils.logging

import android.util.Log

/**
 * Logs to logcat with the category's name as tag.
 */
object XMediatorLogger {
    /**
     * message() is evaluated on each call, whatever logcat's level filter.
     */
    fun debug(category: Category, message: () -> String) {
        Log.d(category.name, message())
    }

    fun info(category: Category, message: () -> String) {
        Log.i(category.name, message())
    }

    fun warning(category: Category, message: () -> String) {
        Log.w(category.name, message())
    }

    fun error(category: Category, message: () -> String) {
        Log.e(category.name, message())
    }
}
