package io.tormera.sdk

/**
 * Listener of an AdManager's ads.
 */
interface AdListener
