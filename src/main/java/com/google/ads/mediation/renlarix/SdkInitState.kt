package com.google.ads.mediation.renlarix

/**
 * Where RenlaRixHelper stands with one app key's SDK init.
 */
enum class SdkInitState {
    IDLE,
    INITIALIZING,
    INITIALIZED,
    FAILED
}
