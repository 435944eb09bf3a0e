package io.tormera.sdk

import android.media.MediaPlayer
import android.view.SurfaceView
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

/**
 * The SDK's video player: plays one ad's [mediaPlayer] on [view] and tells [playerListener] of its
 * start, progress, end and errors. Its steps run in [playbackContext], which release cancels.
 */
class VideoPlayer(
    val mediaPlayer: MediaPlayer?,
    val playerListener: VideoPlayerListener?,
    val dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : AdPlayer {
    val logger = Logger(VideoPlayer::class)
    val playbackContext: CoroutineContext = dispatcher + SupervisorJob()

    /** Completed by PlayerReadyJob once the media is prepared. */
    internal val ready = Job()
    val isPrepared: Boolean
        get() = ready.isCompleted

    var view: SurfaceView? = null
        private set

    fun setSurface(surfaceView: SurfaceView) {
        mediaPlayer?.setDisplay(surfaceView.holder)
        attachView(this, surfaceView)
    }

    override fun play() {
        if (isPrepared && mediaPlayer?.isPlaying == false) mediaPlayer.start()
    }

    override fun pause() {
        if (isPrepared && mediaPlayer?.isPlaying == true) mediaPlayer.pause()
    }

    override fun setMuted(muted: Boolean) {
        val volume = if (muted) 0f else 1f
        mediaPlayer?.setVolume(volume, volume)
    }

    override fun release() {
        playbackContext.cancel()
        mediaPlayer?.release()
    }

    companion object {
        fun attachView(owner: VideoPlayer, view: SurfaceView?) {
            owner.view = view
        }

        fun seekTo(owner: VideoPlayer, position: Int) {
            owner.mediaPlayer?.seekTo(position)
        }
    }
}
