package io.tormera.sdk

/**
 * Runs the owner's reconnection step.
 */
class ReconnectWaitLambda(
    private val owner: ReconnectHandler
) {
    /**
     * Suspends until owner.reconnect() returns; its exceptions reach the caller.
     */
    suspend operator fun invoke() {
        owner.reconnect()
    }
}
