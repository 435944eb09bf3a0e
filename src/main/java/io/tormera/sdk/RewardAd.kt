/*
 * Reward ad that adds a reward id to AdBase's session data.
 */
package io.tormera.sdk

class RewardAd internal constructor(
    val rewardId: String,
    ad: AdSession
): AdBase(ad), RewardContract
