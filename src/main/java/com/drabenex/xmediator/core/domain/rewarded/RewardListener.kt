/*
 * Callback a RewardedAdapter calls when the user earns a reward.
 */
package com.drabenex.xmediator.core.domain.rewarded

interface RewardListener {
    fun onEarnReward()
}
