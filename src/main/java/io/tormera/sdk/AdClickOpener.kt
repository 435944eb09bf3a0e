package io.tormera.sdk

import android.app.Activity
import android.content.Intent
import android.net.Uri

/**
 * Opens the ad's click URL (its store page, through the click tracker) for every click on the ad.
 */
class AdClickOpener(private val clickUrl: String?) : AdViewClickListener {
    private val logger = Logger(AdClickOpener::class)

    override fun onAdViewClicked(activity: Activity, action: ClickAction, clickSource: ClickSource) {
        logger.w("click ${action.value} from $clickSource -> $clickUrl")
        if (clickUrl.isNullOrBlank()) return
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(clickUrl)))
    }
}
