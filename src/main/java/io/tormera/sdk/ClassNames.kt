package io.tormera.sdk

/**
 * Names derived from classes: a short log tag and the full name used as a key.
 */
object ClassNames {
    fun tag(cls: Class<*>): String = cls.simpleName

    fun nameOf(cls: Class<*>): String = cls.name
}
