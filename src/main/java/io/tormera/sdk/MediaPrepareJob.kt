/*
 * Prepares a VideoPlayer's MediaPlayer by registering a prepared listener and then calling
 * prepare(). On completion the listener attaches the surface and runs PlayerReadyJob in a new
 * scope on the playback context. An exception during setup or prepare is sent to the player
 * listener as a MEDIA_PLAYER_ERROR on the player's dispatcher.
 */
package io.tormera.sdk

import android.media.MediaPlayer
import android.view.SurfaceView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class MediaPrepareJob(
    private val videoPlayer: VideoPlayer,
    private val surfaceView: SurfaceView
) {
    companion object {
        private fun onPlayerPrepared(
            videoPlayer: VideoPlayer,
            surfaceView: SurfaceView,
            player: MediaPlayer
        ) {
            videoPlayer.logger.d()
            // Removing the listener means a later prepared callback will not reattach the surface
            // or rerun PlayerReadyJob.
            player.setOnPreparedListener(null)
            videoPlayer.setSurface(surfaceView)
            CoroutineScope(context = videoPlayer.playbackContext).launch {
                PlayerReadyJob(videoPlayer =  videoPlayer)()
            }
        }
    }

    suspend operator fun invoke() {
        try {
            // The listener is set before prepare() so that completion is caught; if mediaPlayer is
            // null, neither call runs and no error is reported.
            videoPlayer.mediaPlayer?.setOnPreparedListener {
                onPlayerPrepared(
                    videoPlayer = videoPlayer,
                    surfaceView = surfaceView,
                    player = it
                )
            }
            videoPlayer.mediaPlayer?.prepare()
        } catch (e: Exception) {
            withContext(context = videoPlayer.dispatcher) {
                videoPlayer.playerListener?.onShowError(
                    showError = ShowError(
                        type = ShowError.Type.MEDIA_PLAYER_ERROR,
                        message = "Prepare error: ${e.message}"
                    )
                )
            }
        }
    }
}
