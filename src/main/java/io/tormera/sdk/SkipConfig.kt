package io.tormera.sdk

/**
 * Skip settings of an ad. Fields, so that the DAO reads them directly.
 */
data class SkipConfig(@JvmField val countdown: Int, @JvmField val delay: Int)
