package com.drabenex.xmediator.core.domain.rewarded

import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter

/**
 * A fullscreen adapter that also reports earned rewards.
 */
abstract class RewardedAdapter : InterstitialAdapter() {
    var rewardListener: RewardListener? = null
}
