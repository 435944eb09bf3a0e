package io.tormera.sdk

/**
 * Callback of one showAd call.
 */
interface AdCallback
