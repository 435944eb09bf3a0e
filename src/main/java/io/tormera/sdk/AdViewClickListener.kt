/*
 * Callback for ad view clicks, given the activity, action and source.
 */
package io.tormera.sdk

import android.app.Activity

interface AdViewClickListener {
    fun onAdViewClicked(activity: Activity, action: ClickAction, clickSource: ClickSource)
}
