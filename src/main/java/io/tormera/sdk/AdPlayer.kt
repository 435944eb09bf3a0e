package io.tormera.sdk

/**
 * Playback controls of the player that shows an ad.
 */
interface AdPlayer {
    fun play()

    fun pause()

    fun setMuted(muted: Boolean)

    fun release()
}
