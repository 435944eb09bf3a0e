package com.drabenex.xmediator.mediation.draratix.utils

import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger

// Log category shared by the DraraTix adapters; each line starts with the caller's tag.
private val draraTixLogTag = Category("NW-DRARATIX")

internal fun logDebug(tag: String, message: () -> String) = XMediatorLogger.debug(draraTixLogTag) { "$tag - ${message()}" }

internal fun logInfo(tag: String, message: () -> String) = XMediatorLogger.info(draraTixLogTag) { "$tag - ${message()}" }

internal fun logWarn(tag: String, message: () -> String) = XMediatorLogger.warning(draraTixLogTag) { "$tag - ${message()}" }

// The receiver form: "Init".logInfo { ... }
@JvmName("logInfoTagged")
internal fun String.logInfo(message: () -> String) = logInfo(this, message)
