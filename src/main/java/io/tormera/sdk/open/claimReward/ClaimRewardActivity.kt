package io.tormera.sdk.open.claimReward

import android.app.Activity
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * The claim reward screen. stateFlow is true while the screen shows and turns false when it is
 * closing, so that its content can react before finish().
 */
class ClaimRewardActivity : Activity() {
    val stateFlow = MutableStateFlow(true)
}
