package io.tormera.sdk

import android.app.Activity

/**
 * Hears what the video player of a fullscreen ad reports: the start, the progress in seconds,
 * the end, errors and taps on the video.
 */
interface VideoPlayerListener {
    fun onStart()

    fun onProgress(progress: Float, duration: Float)

    fun onFinish()

    fun onShowError(showError: ShowError)

    fun onTapAd(activity: Activity)
}
