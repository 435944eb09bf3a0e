package io.tormera.sdk

interface BillingCallbacks {
    /**
     * Token of a registered callback; [unregister] removes the registration.
     */
    class ResultCallback(val unregister: () -> Unit)
}
