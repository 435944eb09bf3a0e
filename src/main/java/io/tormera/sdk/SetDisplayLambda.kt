/*
 * Hands a surface holder to the owner's media player, then reattaches the view. A prepared player
 * is reattached and seeks to its current position. Otherwise a reattach action is launched on the
 * playback context.
 */
package io.tormera.sdk

import android.view.SurfaceHolder
import android.view.SurfaceView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Sets display surface.
 */
class SetDisplayLambda(
    private val owner: VideoPlayer,
    private val holder: SurfaceHolder?,
    private val view: SurfaceView?
) {
    suspend operator fun invoke() {
        val player = owner.mediaPlayer
        if (player != null) {
            try {
                player.setDisplay(holder)
                // A null holder only detaches the display and ends here.
                if (holder == null) return
            } catch (e: Exception) {
                // Any exception from setDisplay ends the call without reattaching.
                return
            }
            if (owner.isPrepared) {
                VideoPlayer.attachView(owner, view)
                VideoPlayer.seekTo(owner, player.currentPosition)
            } else {
                // The launch runs in a new scope and is not awaited.
                CoroutineScope(owner.playbackContext).launch {
                    ReattachRenderAction(owner, view).invoke()
                }
            }
        }
    }
}
