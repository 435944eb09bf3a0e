package io.tormera.sdk

import android.view.SurfaceView

/**
 * Attaches [view] to a player that is still preparing, once it is ready.
 */
internal class ReattachRenderAction(private val owner: VideoPlayer, private val view: SurfaceView?) {
    suspend operator fun invoke() {
        owner.ready.join()
        VideoPlayer.attachView(owner, view)
    }
}
