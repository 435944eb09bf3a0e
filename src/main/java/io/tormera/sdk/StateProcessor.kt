/*
 * Turns Play Billing purchase updates into purchase results and analytics events, and loads
 * product details and purchase history through a billing manager that reports back to this object.
 * Each purchase update arrives in onPurchasesUpdated. It becomes a PurchaseResult with one or more
 * events, successful product ids are recorded in storage, and the result resumes
 * pendingContinuation. pendingContinuation is then cleared. Product detail loading runs on
 * ioDispatcher through ProductLoadCoroutine. connectBilling reconnects, and on a connection with
 * no history in storage it loads past consumable purchases into storage in the background.
 * pendingContinuation, pendingProductQuery and eventListener are public mutable fields that the
 * methods read when building results and events.
 */
package io.tormera.sdk

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.launch
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

internal class StateProcessor(
    context: Context,
    breathMonitor: BreathMonitor,
    private val storage: PurchaseStorage,
    private val analytics: AdManager,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) : PurchaseListener, ProductDetailsSource {

    /**
     * Passes this object as the listener, so purchase updates from the manager come back into
     * onPurchasesUpdated. The manager gets its own Logger for its class rather than the injected
     * logger.
     */
    val billingConnection = PlayBillingManager(
        context = context,
        breathMonitor = breathMonitor,
        listener = this,
        analytics = analytics,
        logger = Logger(PlayBillingManager::class),
        ioDispatcher = ioDispatcher,
    )

    /**
     * Starts false and is only read in the code here, where it is reported as isDuringAd in every
     * event payload.
     */
    val isBillingReady = AtomicBoolean(false)
    /**
     * When non-null, it receives every event from sendEvent instead of analytics. The
     * product-fetch-failure events in ProductLoadCoroutine bypass it.
     */
    var eventListener: ((AnalyticEventMeta) -> Unit)? = null
    /**
     * This class never assigns a non-null value here. It only resumes this continuation with the
     * first result of a purchase update and then sets it to null.
     */
    var pendingContinuation: CancellableContinuation<PurchaseResult>? = null
    /**
     * Supplies the advertising type for failure events and the product id when no purchases are
     * returned. When non-null, getPurchaseDetails builds records from it instead of querying
     * details.
     */
    var pendingProductQuery: PurchaseDetails? = null

    /**
     * Reads one storage snapshot per call. wasAdvertised is true when productId is in
     * advRelatedProductIds. isFirstTime is true both when history is not loaded yet (null) and
     * when it is loaded but empty.
     */
    private fun createEventData(
        productId: String,
        type: AdvertisingType?
    ): AnalyticEventMeta.PurchaseEvents.PurchaseAnalyticData {
        val purchaseStorageState = storage.currentState()

        return AnalyticEventMeta.PurchaseEvents.PurchaseAnalyticData(
            productId = productId,
            type = type,
            isDuringAd = isBillingReady.get(),
            wasAdvertised = purchaseStorageState.advRelatedProductIds.contains(productId),
            isFirstTime = purchaseStorageState.allPurchaseRecords.isNullOrEmpty()
        )
    }

    private fun ProductQuery.toEventData() = createEventData(productId = productId, type = type)

    /**
     * Sends exactly one event and returns Cancelled for USER_CANCELED, otherwise Failed. It is
     * also called when the code is OK but the purchase list is empty. That case yields reason "ok"
     * and a Failed result.
     */
    private fun BillingResult.handlePurchaseState(
        productId: String,
        type: AdvertisingType?
    ): PurchaseResult {
        val responseCode = this.responseCode
        val debugMessage: String = this.debugMessage
        val eventData = createEventData(productId, type)

        return if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            logger.d("handlePurchaseState - user canceled - productId = $productId")

            sendEvent(AnalyticEventMeta(name = "purchase_cancelled", payload = eventData.toParams()))
            PurchaseResult.Cancelled
        } else {
            logger.d("handlePurchaseState - purchase failed")

            // Any response code not listed, for example a newer library code, is reported as
            // "unknown".
            val reason = when (responseCode) {
                BillingClient.BillingResponseCode.NETWORK_ERROR -> "network_error"
                BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED -> "feature_not_supported"
                BillingClient.BillingResponseCode.SERVICE_DISCONNECTED -> "service_disconnected"
                BillingClient.BillingResponseCode.OK -> "ok"
                BillingClient.BillingResponseCode.USER_CANCELED -> "user_canceled"
                BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "service_unavailable"
                BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "billing_unavailable"
                BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "item_unavailable"
                BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "developer_error"
                BillingClient.BillingResponseCode.ERROR -> "error"
                BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "item_already_owned"
                BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "item_not_owned"
                else -> "unknown"
            }

            sendEvent(
                AnalyticEventMeta(
                    name = "purchase_failed",
                    payload = eventData.toParams() + mapOf(
                        "reason" to reason,
                        "detailed_reason" to debugMessage
                    )
                )
            )
            PurchaseResult.Failed(debugMessage)
        }
    }

    /**
     * Two paths. Either the result is a failure, or every purchase goes through handlePurchase. In
     * both paths only one result resumes pendingContinuation, and the continuation is cleared
     * afterwards.
     */
    override suspend fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        logger.d(
            "onPurchasesUpdated - result = $result, purchases = " +
                purchases?.joinToString(transform = PurchaseProductIdSelector)
        )

        // Takes this path when the code is not OK, or when the code is OK but the list is null or
        // empty.
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases.isNullOrEmpty()) {
            logger.d("onPurchasesUpdated - purchase failed")

            // With no purchases, there is no product id in the update, so the pending query's id
            // is used, or "unknown" when none is set.
            if (purchases.isNullOrEmpty()) {
                val pendingProduct = pendingProductQuery
                val productId = pendingProduct?.productId ?: "unknown"
                result.handlePurchaseState(
                    productId = productId,
                    type = pendingProduct?.type
                ).also {
                    pendingContinuation?.let { continuation -> ContinuationUtils.resumeSafely(continuation, it) }
                }
            } else {
                // A failing code with purchases attached sends one failure event per purchase. For
                // example, two purchases give two events, and the first one's result resumes the
                // caller.
                purchases.forEachIndexed { index, purchase ->
                    val productId = purchase.products.firstOrNull() ?: "unknown"
                    result.handlePurchaseState(
                        productId = productId,
                        type = pendingProductQuery?.type
                    ).also {
                        // Only the first purchase completes the pending request
                        if (index == 0) {
                            pendingContinuation?.let { continuation -> ContinuationUtils.resumeSafely(continuation, it) }
                        }
                    }
                }
            }

            logger.d("onPurchasesUpdated - finished")
            // Cleared so that a later update finds no continuation from this request to resume.
            pendingContinuation = null
            return
        }

        logger.d("onPurchasesUpdated - handling purchases")

        // For example, with three purchases all three are handled and stored, but only the first
        // one's result, which may be Pending, is returned to the waiting caller.
        purchases.forEachIndexed { index, purchase ->
            handlePurchase(purchase).also {
                // Only the first purchase completes the pending request
                if (index == 0) {
                    pendingContinuation?.let { continuation -> ContinuationUtils.resumeSafely(continuation, it) }
                }
            }
        }

        logger.d("onPurchasesUpdated - finished")
        pendingContinuation = null
    }

    /**
     * Builds the record used for event pricing. A non-null pendingProductQuery is used as is,
     * without comparing its product id with the purchase. Any exception, including one from the
     * details query, yields null, so events go out with null price fields.
     */
    private suspend fun getPurchaseDetails(
        purchase: Purchase,
        productId: String
    ): PurchaseRecord? {
        return try {
            // The return inside let exits the whole function, so no details query is made.
            pendingProductQuery?.let { return purchase.toPurchaseRecord(it) }

            val details = billingConnection.queryProductDetails(productId) ?: return null

            purchase.toPurchaseRecord(details)
        } catch (e: Exception) {
            logger.d("getPurchaseDetails - productId = $productId")
            null
        }
    }

    /**
     * Only the first product id of the purchase is used, and "unknown" is used when the purchase
     * lists none.
     */
    private suspend fun handlePurchase(purchase: Purchase): PurchaseResult {
        val productId = purchase.products.firstOrNull() ?: "unknown"

        logger.d("handlePurchase - purchase = $purchase")

        val purchaseCurrentDetails = getPurchaseDetails(purchase, productId)

        val purchaseState = purchase.purchaseState
        when {
            // PENDING and UNSPECIFIED_STATE both land here. They send one purchase_pending event
            // and return before storage is updated, so the product is not recorded as purchased.
            purchaseState != Purchase.PurchaseState.PURCHASED -> {
                logger.d("handlePurchase - not purchased, state = ${purchase.purchaseState}")

                sendPurchaseEvent("purchase_pending", productId, purchase, purchaseCurrentDetails)

                return PurchaseResult.Pending
            }

            else -> {
                // Sends one identical purchase_succeeded event per unit. For example, quantity 3
                // sends three events with the same order id and price.
                repeat(
                    times = purchase.quantity
                ) {
                    sendPurchaseEvent("purchase_succeeded", productId, purchase, purchaseCurrentDetails)
                }
            }
        }
        // Only reached for PURCHASED purchases.
        storage.addPurchasedProduct(productId)

        return PurchaseResult.Success
    }

    /**
     * Price fields come from the record when there is one. price_amount_micros uses Kotlin's
     * nullable toString, so a missing record gives the text "null".
     */
    private fun sendPurchaseEvent(
        event: String,
        productId: String,
        purchase: Purchase,
        record: PurchaseRecord?
    ) {
        val eventData = createEventData(productId, record?.advertisingType)

        // Locale.ENGLISH keeps a dot as the decimal separator in formatted_price. For example,
        // amount 4.5 gives "4.50" on any device locale.
        val data = eventData.toParams() + mapOf(
            "order_id" to purchase.orderId,
            "purchase_token" to purchase.purchaseToken,
            "purchase_timestamp" to purchase.purchaseTime.toString(),
            "state" to purchase.purchaseState.describePurchaseState(),
            "price" to record?.formattedPrice,
            "formatted_price" to "%.2f".format(Locale.ENGLISH, record?.amount),
            "currency_code" to record?.priceCurrencyCode,
            "price_amount_micros" to record?.priceAmountMicros.toString(),
            "historical_purchase" to "false"
        )

        sendEvent(AnalyticEventMeta(name = event, payload = data))
    }

    /**
     * Runs the load on ioDispatcher, so callers on the main thread do not block on the billing
     * request.
     */
    override suspend fun queryProductDetailsList(
        type: AdvertisingType,
        productQueries: List<ProductQuery>
    ): List<ProductQuery> = withContext(ioDispatcher) {
        ProductLoadCoroutine(
            productQueries = productQueries,
            outer = this@StateProcessor,
            type
        ).invoke()
    }

    /**
     * The lambda runs on each connection change reported by the manager. Only ON_CONNECTED
     * triggers a history load.
     */
    suspend fun connectBilling() {
        billingConnection.reconnect { event ->
            logger.d("onConnectionChanged - state = ${event.result}")

            if (event.result == ConnectionState.ON_CONNECTED) {
                // A null list means history was never loaded. An empty list counts as loaded, so a
                // user with no purchases is not queried again on reconnect.
                if (storage.currentState().allPurchaseRecords != null) {
                    logger.d("onConnectionChanged - purchase history is already loaded")
                } else {
                    // Launched in a new scope that is not tied to the caller, so connectBilling
                    // does not wait for history. Only BillingException is caught here; other
                    // exceptions are not.
                    CoroutineScope(ioDispatcher).launch {
                        try {
                            val purchaseRecords = queryPastPurchases(AdvertisingType.CONSUMABLE)
                            storage.savePurchaseRecords(purchaseRecords)
                        } catch (e: BillingException) {
                            logger.d("queryPastPurchases - failed")
                        }
                    }
                }
            }
        }
    }

    /**
     * Any state value not listed is reported as "unknown".
     */
    private fun Int.describePurchaseState() = when (this) {
        Purchase.PurchaseState.UNSPECIFIED_STATE -> "unspecified_state"
        Purchase.PurchaseState.PURCHASED -> "purchased"
        Purchase.PurchaseState.PENDING -> "pending"
        else -> "unknown"
    }

    /**
     * invoke returns Unit, which is never null, so analytics is used only when no listener is set.
     */
    private fun sendEvent(event: AnalyticEventMeta) {
        eventListener?.invoke(event)
            ?: analytics.trackEvent(event)
    }

    /**
     * Throws [BillingException] if the billing request fails
     * */
    private suspend fun queryPastPurchases(type: AdvertisingType): List<PurchaseRecord> {
        logger.d("queryPastPurchases - type = $type")

        val purchaseHistoryList = billingConnection.queryPurchaseHistory(type)

        logger.d("getPurchaseHistory - purchaseHistoryList = $purchaseHistoryList")

        // An empty history skips processHistoricalPurchases and its details request.
        val purchaseHistoryData = if (purchaseHistoryList.isEmpty()) {
            emptyList()
        } else {
            processHistoricalPurchases(type, purchaseHistoryList)
        }

        logger.d("getPurchaseHistory - purchaseHistoryData = $purchaseHistoryData")

        return purchaseHistoryData
    }

    /**
     * Throws [BillingException] if the billing request fails
     * */
    private suspend fun processHistoricalPurchases(
        type: AdvertisingType,
        records: List<PurchaseHistoryRecord>
    ): List<PurchaseRecord> {
        logger.d("processHistoricalPurchases - type = $type")

        // Records with no product are dropped. For records with several products, only the first
        // is used.
        val recordsWithProduct = records.filter {
            it.products.firstOrNull() != null
        }
        val queries = recordsWithProduct.map {
            ProductQuery(
                productId = it.products.first(),
                type = type
            )
        }
        // Fetches details for all history records in one request rather than one per record.
        val details = billingConnection.queryProductDetailsList(queries)

        return recordsWithProduct.mapNotNull { historyItem ->
            val productId = historyItem.products.first()
            // Records whose product has no returned details are dropped. Several records for the
            // same product each produce their own PurchaseRecord with the same pricing.
            val detail = details.find { it.productId == productId } ?: return@mapNotNull null
            val info = detail.toProductPricing()

            // purchaseState is fixed to PURCHASED because a history record carries no state of its
            // own.
            PurchaseRecord(
                orderId = historyItem.purchaseToken,
                productId = productId,
                purchaseTime = historyItem.purchaseTime,
                purchaseState = Purchase.PurchaseState.PURCHASED,
                quantity = historyItem.quantity,
                formattedPrice = info.formattedPrice,
                priceAmountMicros = info.amountMicros,
                priceCurrencyCode = info.currencyCode,
                amount = info.amount,
                advertisingType = info.type
            )
        }
    }

    /**
     * Loads the details of the queries of [type]; queries without loaded details are returned as they are.
     * Returns an empty list when the billing request fails with [BillingException].
     * */
    private class ProductLoadCoroutine(
        val productQueries: List<ProductQuery>,
        private val outer: StateProcessor,
        private val type: AdvertisingType
    ) {
        /**
         * Only queries of this loader's type are sent. For example, with two CONSUMABLE queries
         * and one of another type, a CONSUMABLE loader sends two. If none match, it returns an
         * empty list without a request.
         */
        suspend fun invoke(): List<ProductQuery> {
            val queries = productQueries.filter {
                it.type == type
            }

            outer.logger.d("load - productIds = $queries")

            if (queries.isEmpty()) {
                return emptyList()
            }

            return try {
                val loadedDetails = outer.billingConnection.queryProductDetailsList(queries)

                val productDetails = loadedDetails.map { detail ->
                    val typeValue = AdvertisingType.values().first { it.productType == detail.productType }
                    val info = detail.toProductPricing()
                    // A product with no price is still returned, but it is also reported with
                    // reason "unknown_price".
                    if (info.formattedPrice == null) {
                        outer.analytics.trackEvent(
                            AnalyticEventMeta(
                                name = "purchase_product_fetch_failed",
                                payload = mapOf(
                                    "product" to detail.productId,
                                    "type" to typeValue.analyticsName,
                                    "reason" to "unknown_price"
                                )
                            )
                        )
                    }

                    PurchaseDetails(
                        detail.productId,
                        detail.name,
                        detail.description,
                        info.amountMicros,
                        info.currencyCode,
                        info.formattedPrice,
                        typeValue,
                        info.offerToken
                    )
                }

                val loadedIds = productDetails.map { it.productId }

                outer.logger.d("load - loaded ids = $loadedIds")

                // For example, with queries A, B and C and details returned for A and C, the
                // result is A's and C's details followed by the original query B.
                val failedQueries = queries.findFailedQueries(loadedIds)

                productDetails + failedQueries
            } catch (e: BillingException) {
                outer.logger.d("load - failed")
                // A billing failure discards the whole batch, including queries of this type that
                // would otherwise be returned as they are.
                emptyList()
            }
        }

        /**
         * Compares by product id only. Each unmatched query is logged and sends one
         * "unknown_product" event straight to analytics.
         */
        private fun List<ProductQuery>.findFailedQueries(loadedIds: List<String>): List<ProductQuery> {
            val failedQueries = filter { query ->
                loadedIds.contains(query.productId).not()
            }

            outer.logger.d(
                "load - invalidProducts ids = " + failedQueries.joinToString(transform = ProductQueryIdSelector)
            )

            failedQueries.forEach { query ->
                outer.analytics.trackEvent(
                    AnalyticEventMeta(
                        name = "purchase_product_fetch_failed",
                        payload = mapOf(
                            "product" to query.productId,
                            "type" to query.type.analyticsName,
                            "reason" to "unknown_product"
                        )
                    )
                )
            }

            return failedQueries
        }

        /**
         * A named function object used only to print query ids in the log line.
         */
        private object ProductQueryIdSelector : (ProductQuery) -> String {
            override fun invoke(query: ProductQuery) = query.productId
        }
    }

    /**
     * Shows the first product id of each purchase in logs, and "unknown" when the purchase lists
     * none.
     */
    private object PurchaseProductIdSelector : (Purchase) -> String {
        override fun invoke(purchase: Purchase) = purchase.products.firstOrNull() ?: "unknown"
    }
}
