package io.tormera.sdk

/**
 * Options of one show.
 */
class AdOptions
