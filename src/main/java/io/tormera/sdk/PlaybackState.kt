package io.tormera.sdk

/**
 * What a fullscreen ad shows: its video, or the end screen once the video has finished or was
 * skipped.
 */
enum class PlaybackState {
    PLAYBACK,
    ENDSCREEN,
}

/**
 * Playback events told to the app's show listener; [raw] names them in analytic events.
 */
enum class PlaybackEvent(private val value: String) {
    START("start"),
    FIRST_QUARTILE("first_quartile"),
    MIDPOINT("midpoint"),
    THIRD_QUARTILE("third_quartile");

    fun raw(): String = value
}

/**
 * The points of a video that are tracked, in playback order, each with its tracking event and
 * its playback event.
 */
enum class PlaybackQuartile(val adEvent: AdEvent, val playbackEvent: PlaybackEvent) {
    START(AdEvent.VIDEO_START, PlaybackEvent.START),
    FIRST_QUARTILE(AdEvent.VIDEO_FIRST_QUARTILE, PlaybackEvent.FIRST_QUARTILE),
    MIDPOINT(AdEvent.VIDEO_MIDPOINT, PlaybackEvent.MIDPOINT),
    THIRD_QUARTILE(AdEvent.VIDEO_THIRD_QUARTILE, PlaybackEvent.THIRD_QUARTILE),
}

/** Rounds half up to two decimal places: 0.246f gives 0.25f. */
fun Float.to2DecimalPlaces(): Float = Math.round(this * 100) / 100f
