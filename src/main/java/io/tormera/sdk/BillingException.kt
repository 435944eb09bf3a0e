package io.tormera.sdk

/**
 * A billing request failed.
 */
open class BillingException(message: String?) : Exception(message)

/**
 * A billing request could not be processed, e.g. without a client or a product.
 */
class ProcessingException(message: String?) : BillingException(message)
