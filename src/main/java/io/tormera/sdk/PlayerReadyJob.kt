package io.tormera.sdk

import kotlinx.coroutines.delay

/**
 * Runs once the media is prepared: marks the player ready, starts the video and reports its
 * progress in seconds every [PROGRESS_INTERVAL_MS] until the video completes.
 */
internal class PlayerReadyJob(private val videoPlayer: VideoPlayer) {
    suspend operator fun invoke() {
        val player = videoPlayer.mediaPlayer ?: return
        val listener = videoPlayer.playerListener
        var completed = false
        player.setOnCompletionListener {
            completed = true
            listener?.onFinish()
        }
        videoPlayer.ready.complete()
        listener?.onStart()
        player.start()
        while (!completed) {
            if (player.isPlaying) listener?.onProgress(player.currentPosition / 1000f, player.duration / 1000f)
            delay(PROGRESS_INTERVAL_MS)
        }
    }

    private companion object {
        const val PROGRESS_INTERVAL_MS = 250L
    }
}
