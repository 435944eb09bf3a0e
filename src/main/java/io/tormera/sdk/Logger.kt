package io.tormera.sdk

import android.util.Log
import kotlin.reflect.KClass

/**
 * Severity of a log line, with the android.util.Log priority it is written at.
 */
enum class LogSeverity(val priority: Int) {
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
}

/**
 * The SDK's logger: writes through android.util.Log under [tag]. A call without a message logs
 * the name of the calling method.
 */
class Logger(val tag: String) {
    constructor(owner: KClass<*>) : this(ClassNames.tag(owner.java))

    fun d(message: String? = null) = log(LogSeverity.DEBUG, message)

    fun w(message: String? = null) = log(LogSeverity.WARN, message)

    fun e(message: String? = null) = log(LogSeverity.ERROR, message)

    fun error(message: String?) = log(LogSeverity.ERROR, message)

    fun log(severity: LogSeverity, message: String?) {
        Log.println(severity.priority, tag, message ?: callerName())
    }

    private fun callerName(): String =
        Throwable().stackTrace.firstOrNull { it.className != Logger::class.java.name }?.methodName ?: ""
}
