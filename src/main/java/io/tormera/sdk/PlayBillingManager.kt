/*
 * Wraps the Play Billing client so that product lookup, purchase history and reconnection can be
 * awaited from coroutines, with each callback-based client call bridged through
 * suspendCancellableCoroutine. Product lookups all go through queryProductDetailsList, which hands
 * its continuation to ProductDetailsCallback; queryProductDetails and launchPurchaseFlow build on
 * it. Reconnection shares the mutable retryCount and reconnecting state between reconnect,
 * maybeRetryConnection and handleForeground. A setup result with a retryable code schedules
 * another reconnect on ioDispatcher until three retries are spent, and any non-retried result
 * resets that budget. Purchase updates from the client are forwarded to the listener on
 * ioDispatcher.
 */
package io.tormera.sdk

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.resumeWithException

/**
 * Manages interactions with the Google Play Billing Library using Kotlin coroutines.
 */
internal class PlayBillingManager(
    private val context: Context,
    private val breathMonitor: BreathMonitor,
    private val listener: PurchaseListener,
    private val analytics: AdManager,
    private val logger: Logger,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : PurchasesUpdatedListener, ReconnectHandler {

    var purchaseCallback: BillingCallbacks.ResultCallback? = null
    /**
     * Built when the manager is constructed, with this object as the purchase-update listener;
     * because it is a public var it can become null, so every method below null-checks it and
     * reports a "Client not initialized" failure instead of calling it.
     */
    var billingClient: BillingClient? = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build()

    /**
     * Counts retries scheduled since the last result that was not retried; maybeRetryConnection
     * increments it and resets it to 0.
     */
    var retryCount = 0
    private val maxRetries = 3

    // Set while a reconnection retry is scheduled.
    private val reconnecting = AtomicBoolean(false)

    /**
     * PurchaseDetails is passed as the single query, so the product is looked up with its own id
     * and type; the returned BillingResult only reports whether the flow started, and the purchase
     * outcome arrives later through onPurchasesUpdated.
     */
    private suspend fun launchPurchaseFlow(
        activity: Activity,
        purchaseDetails: PurchaseDetails,
    ): BillingResult {
        // Throws ProcessingException when the query returns no matching product, and a missing
        // client surfaces as the exception thrown by queryProductDetailsList.
        val productDetail = queryProductDetailsList(listOf(purchaseDetails)).firstOrNull()
            ?: throw ProcessingException("Product not found")

        // Build the ProductDetailsParams
        val productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(productDetail)

        // Only add the offer token if this is an auto-renewable product
        if (purchaseDetails.type == AdvertisingType.AUTO_RENEWABLE && purchaseDetails.offerToken != null) {
            // Offer tokens are only set for subscriptions; other types, or a subscription with a
            // null token, launch without one.
            productDetailsParams.setOfferToken(purchaseDetails.offerToken)
        }

        // Build the BillingFlowParams with the ProductDetailsParams
        val billingFlowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productDetailsParams.build()))
            .build()

        // Launch the billing flow
        return billingClient?.launchBillingFlow(activity, billingFlowParams)
            ?: throw ProcessingException("Client not initialized")
    }


    /**
     * Tries the id as a consumable first and only then as a subscription, so it may make two
     * sequential client round trips; for example, an id that exists only as a subscription gets an
     * empty first result and is found by the second. It returns null when neither query matches.
     */
    suspend fun queryProductDetails(productId: String): ProductDetails? {
        // 1) Query as a consumable
        val consumableResult = queryProductDetailsList(
            listOf(ProductQuery(productId, AdvertisingType.CONSUMABLE))
        )
        if (consumableResult.isNotEmpty()) {
            return consumableResult.first()
        }

        // 2) Query as a subscription
        val subsResult = queryProductDetailsList(
            listOf(ProductQuery(productId, AdvertisingType.AUTO_RENEWABLE))
        )
        return subsResult.firstOrNull()
    }

    /**
     * Each query's type is mapped with ProductTypeMapper, so one call can mix product types; the
     * coroutine stays suspended until ProductDetailsCallback resumes it with the filtered list.
     */
    suspend fun queryProductDetailsList(
        queries: List<ProductQuery>,
    ): List<ProductDetails> = suspendCancellableCoroutine { continuation ->
        // Build the list of products
        val productList = queries.map { query ->
            QueryProductDetailsParams.Product.newBuilder()
                .setProductId(query.productId)
                .setProductType(ProductTypeMapper.toBillingType(query.type))
                .build()
        }

        // Create the QueryProductDetailsParams
        val params = QueryProductDetailsParams.newBuilder()
            .setProductList(productList)
            .build()

        // Query product details
        val client = billingClient
        if (client == null) {
            // The continuation is failed here because no client callback will ever arrive to
            // resume it.
            failNotInitialized(continuation)
        } else {
            client.queryProductDetailsAsync(params, ProductDetailsCallback(continuation, queries))
        }
    }

    /**
     * The isCompleted check and the caught IllegalStateException together keep this from failing
     * when the continuation has already been resumed or cancelled.
     */
    private fun failNotInitialized(continuation: CancellableContinuation<List<ProductDetails>>) {
        val exception = ProcessingException("Client not initialized")
        try {
            if (!continuation.isCompleted) {
                continuation.resumeWithException(exception)
            }
        } catch (_: IllegalStateException) {
            // The continuation was already resumed — ignore
        }
    }

    /**
     * Resumes with the first result produced. The codes -34 (no client), -33 (service
     * disconnected) and -35 (startConnection threw) are local codes outside the library's response
     * codes. The listener is called only for results reported by the client callbacks.
     */
    override suspend fun reconnect(listener: (ReconnectionResult) -> Unit): ReconnectionResult = suspendCancellableCoroutine { continuation ->
        logger.d("reconnect - attempt = $retryCount")

        try {
            val client = billingClient
            if (client == null) {
                ContinuationUtils.resumeSafely(continuation, ReconnectionResult(ConnectionState.ON_CONNECTION_FAILED, -34, "Client not initialized"))
                return@suspendCancellableCoroutine
            }
            client.startConnection(object : BillingClientStateListener {

                override fun onBillingSetupFinished(billingResult: BillingResult) {
                    logger.d("reconnect - onBillingSetupFinished = $billingResult")

                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val result = ReconnectionResult(
                            ConnectionState.ON_CONNECTED,
                            billingResult.responseCode,
                            billingResult.debugMessage
                        )
                        // The order is: the listener is notified, a retry may be scheduled, and
                        // then the caller is resumed. A successful setup is not in the retry list,
                        // so it resets retryCount and clears reconnecting.
                        listener(result)
                        maybeRetryConnection(result, listener)
                        ContinuationUtils.resumeSafely(continuation, result)
                    } else {
                        val result = ReconnectionResult(
                            ConnectionState.ON_CONNECTION_FAILED,
                            billingResult.responseCode,
                            billingResult.debugMessage
                        )
                        listener(result)
                        maybeRetryConnection(result, listener)
                        ContinuationUtils.resumeSafely(continuation, result)
                    }
                }

                override fun onBillingServiceDisconnected() {
                    logger.d("reconnect - onBillingServiceDisconnected")

                    // Because -33 is in the retry list, a disconnect always schedules another
                    // reconnect while retries remain.
                    val result = ReconnectionResult(ConnectionState.ON_CONNECTION_FAILED, -33, "Billing service disconnected")
                    // In this branch the retry is scheduled before the listener is notified, which
                    // is the reverse of the order used in onBillingSetupFinished.
                    maybeRetryConnection(result, listener)
                    listener(result)
                    ContinuationUtils.resumeSafely(continuation, result)
                }
            })
        } catch (e: Exception) {
            // A null exception message is recorded as an empty detailed_reason.
            analytics.trackEvent(AnalyticEventMeta("purchase_client_failed", mapOf("reason" to "failed_to_connect", "detailed_reason" to (e.message ?: ""))))
            ContinuationUtils.resumeSafely(continuation, ReconnectionResult(ConnectionState.ON_CONNECTION_FAILED, -35, "Client error: ${e.message}"))
        }
    }

    /**
     * Back in the foreground, a client that is not ready reconnects, unless a retry is already
     * scheduled; the result tells whether the client is ready afterwards.
     */
    suspend fun handleForeground(): ReconnectionResult {
        // This is skipped while a retry is pending, so the foreground path does not start a second
        // connection alongside a scheduled one.
        if (billingClient?.isReady != true && !reconnecting.get()) {
            ReconnectWaitLambda(this)()
        }
        // The result reflects isReady at this moment, whether or not a reconnect was attempted
        // above.
        return if (billingClient?.isReady == true) {
            ReconnectionResult(ConnectionState.ON_CONNECTED, BillingClient.BillingResponseCode.OK, null)
        } else {
            ReconnectionResult(ConnectionState.ON_CONNECTION_FAILED, BillingClient.BillingResponseCode.SERVICE_DISCONNECTED, "Client not ready")
        }
    }

    /**
     * Past purchases of [type]; throws [BillingException] when the query fails.
     */
    suspend fun queryPurchaseHistory(type: AdvertisingType): List<PurchaseHistoryRecord> = suspendCancellableCoroutine { continuation ->
        val client = billingClient
        if (client == null) {
            continuation.resumeWithException(ProcessingException("Client not initialized"))
            return@suspendCancellableCoroutine
        }
        client.queryPurchaseHistoryAsync(ProductTypeMapper.toBillingType(type)) { result, records ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // A null record list is returned as an empty list.
                ContinuationUtils.resumeSafely(continuation, records.orEmpty())
            } else if (continuation.isActive) {
                // The isActive check means a cancelled caller is not resumed with the error.
                continuation.resumeWithException(BillingException(result.debugMessage))
            }
        }
    }

    private fun maybeRetryConnection(
        result: ReconnectionResult,
        listener: (ReconnectionResult) -> Unit,
    ) {
        logger.d("maybeRetryBillingServiceConnectionAsync - result = $result")

        // For example, NETWORK_ERROR with retryCount 2 schedules a retry and raises the count to
        // 3. The next NETWORK_ERROR sees 3, which is not below maxRetries, so it does not retry
        // and resets the count to 0.
        val shouldRetry = when (result.statusCode) {
            BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
            BillingClient.BillingResponseCode.NETWORK_ERROR,
            BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
            BillingClient.BillingResponseCode.ERROR,
            -33,
                -> true
            else -> false
        } && retryCount < maxRetries

        if (shouldRetry) {
            reconnecting.set(true)
            retryCount++
            CoroutineScope(ioDispatcher).launch {
                reconnect(listener)
            }
        } else {
            logger.d("maybeRetryBillingServiceConnectionAsync - no retry")
            // Resetting the count here gives a later failure a fresh budget of three retries.
            retryCount = 0
            reconnecting.set(false)
        }
    }

    /**
     * Handles purchase updates from the Google Play Billing Library.
     * This method is called when the result of a purchase flow is available.
     *
     * @param result The result of the purchase flow.
     * @param purchases The list of purchases.
     */
    override fun onPurchasesUpdated(
        result: BillingResult,
        purchases: MutableList<Purchase>?,
    ) {
        // Hands the update off to ioDispatcher so this callback returns to the billing client at
        // once.
        CoroutineScope(ioDispatcher).launch {
            listener.onPurchasesUpdated(result, purchases)
        }
    }

}
