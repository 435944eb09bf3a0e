/*
 * Closes a ClaimRewardActivity by emitting false to its state flow, waiting 300 ms, then finishing
 * it.
 */
package io.tormera.sdk

import io.tormera.sdk.open.claimReward.ClaimRewardActivity
import kotlinx.coroutines.delay

internal class ClaimRewardFinisher(
    private val activity: ClaimRewardActivity
) {

    suspend operator fun invoke() {
        activity.stateFlow.emit(false)
        delay(300)
        activity.finish()
    }
}
