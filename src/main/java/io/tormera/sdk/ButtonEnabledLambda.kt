package io.tormera.sdk

/**
 * True once the skip timer is done while the claim view is not visible.
 */
class ButtonEnabledLambda(private val state: StateHolder) : () -> Boolean {
    /**
     * Both values are read on every call, so the result follows the current state.
     */
    override fun invoke(): Boolean =
        state.isSkipTimerDone.value && !state.isClaimVisible.value
}
