package io.tormera.sdk

import java.util.Locale

/**
 * Turns a constant's name into readable text: "ONLINE_ADS_DISABLED" becomes "Online ads disabled".
 */
object NameFormatter {
    fun format(name: String): String =
        name.replace('_', ' ').lowercase(Locale.ENGLISH).replaceFirstChar { it.titlecase(Locale.ENGLISH) }
}
