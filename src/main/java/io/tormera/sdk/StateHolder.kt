package io.tormera.sdk

import androidx.compose.runtime.State

/**
 * The playback state the CTA panel reads: whether the CTA timer is done and whether the claim is
 * shown.
 */
interface StateHolder {
    val isSkipTimerDone: State<Boolean>
    val isClaimVisible: State<Boolean>
}
