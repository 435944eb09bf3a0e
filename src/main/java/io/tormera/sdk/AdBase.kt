/*
 * Base for ad models: at construction it copies the target app's name, package and version from
 * the session and picks the first non-blank reward-click URL. Both label providers return the
 * localized install string.
 */
package io.tormera.sdk

import android.content.Context

abstract class AdBase internal constructor(
    internal val ad: AdSession
): AdContract {
    final override val appName: String
    final override val appPackage: String
    final override val appVersion: String
    override val description: String? = null

    init {
        // A null appInfo throws IllegalStateException, so no AdBase exists without target app
        // data.
        val target = ad.appInfo ?: throw IllegalStateException("Target app info missing")

        appName = target.appName
        appPackage = target.appPackage
        appVersion = target.appVersion
    }

    val clickUrl = findClickUrl()

    private fun findClickUrl(): String? {
        return UrlResolver
            .resolve(ad = ad, event = AdEvent.REWARD_CLICK)
            .firstOrNull { !StringUtils.isBlank(it) }
    }

    override val installLabelProvider: (Context) -> String = InstallLabelProvider

    override val labelProvider: (Context) -> String = {
        installLabelProvider(it)
    }

    private object InstallLabelProvider: (Context) -> String {
        override fun invoke(context: Context): String {
            return context.getString(R.string.install)
        }
    }
}
