/*
 * Connects the Play Billing client, loads product details, turns purchase updates into results and
 * analytics events, and reports past purchases to analytics once. startConnection builds the
 * client, picks a history listener, registers a state callback and waits for a connection; each
 * connected state may refresh product details and runs the historical sync. A purchase flow sets
 * purchaseContinuation (and usually pendingProduct), and onPurchasesUpdated resumes it with the
 * first result and then clears it. Events go through sendEvent unless they are tracked directly,
 * and they read the shared storage state for their first-time and purchased flags.
 */
package io.tormera.sdk

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import io.tormera.sdk.AnalyticsEvent.Payload
import io.tormera.sdk.AnalyticsEvent.Payload.Data
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

internal class BillingPurchaseHandler(
    context: Context,
    breathMonitor: BreathMonitor,
    private val billingConfigCache: BillingConfigCache,
    private val storage: PurchaseStorage,
    private val analytics: AnalyticsTracker,
    private val logger: DebugLogger,
    private val ioDispather: CoroutineDispatcher
) : PurchaseListener, ProductLoader {

    /**
     * Receives this handler as its purchase listener, so billing updates from the client come back
     * to onPurchasesUpdated.
     */
    val billingClientManager: BillingClientManager = BillingClientManager(
        context,
        breathMonitor,
        this,
        analytics,
        TaggedLogger(ClassNameUtils.nameOf(BillingClientManager::class.java))
    )

    /**
     * Shares the same storage and client manager as this handler, so details it loads and the
     * refresh bookkeeping in startConnection use the same state.
     */
    private val productDetailsRepository: ProductDetailsRepository = ProductDetailsRepository(
        storage,
        billingClientManager,
        TaggedLogger(ClassNameUtils.nameOf(ProductDetailsRepository::class.java))
    )

    /**
     * Read into every Data built by createPurchaseData; no code here sets it, so it stays false
     * unless set elsewhere.
     */
    private val wasAdvertised = AtomicBoolean(false)
    /**
     * Starts true and stays true until startConnection finishes; while it is true, connected
     * callbacks skip the billing config load because startConnection does that load itself after
     * awaiting.
     */
    private val isQuerying = AtomicBoolean(true)
    /**
     * Supplies the product id and type for failure events when the billing result carries no
     * purchases, and the type for every failure event.
     */
    var pendingProduct: ProductInfo? = null
    /**
     * Resumed at most once per onPurchasesUpdated call, with the result for the first product or
     * purchase, and set to null at the end of that call.
     */
    var purchaseContinuation: CancellableContinuation<PurchaseResult>? = null
    /**
     * When set, it receives the events passed to sendEvent in place of analytics; events tracked
     * directly on analytics never reach it.
     */
    var eventCallback: ((AnalyticsEvent) -> Unit)? = null

    private fun buildPurchaseData(product: PendingProduct): Data = createPurchaseData(productId = product.productId, type = product.type)

    /**
     * Builds the shared event flags from the stored state; the last flag is false here, while the
     * historical events in reportPurchaseEvents pass true.
     */
    private fun createPurchaseData(productId: String, type: ProductType?): Data {
        val state = storage.state
        val purchases = state.purchases
        // A null list and an empty list both count as a first-time buyer.
        val firstTime: Boolean = (purchases == null) || purchases.isEmpty()
        val purchased: Boolean = state.productIds.contains(productId)
        return Data(productId, type, wasAdvertised.get(), purchased, firstTime, false)
    }

    /**
     * Runs the historical sync only while the stored purchase list is still null; once it is set,
     * later connections return early.
     */
    private suspend fun reportPurchaseEvents() {
        // Any non-null list, including an empty one, skips the sync.
        if (storage.state.purchases != null) {
            logger.debug("Not purchases data")
            return
        }
        logger.debug("perform sync request for existing purchases")
        try {
            val consumableData: List<PurchaseRecord> = queryPastPurchasesForType(type = ProductType.CONSUMABLE)
            val subsData: List<PurchaseRecord> = queryPastPurchasesForType(type = ProductType.AUTO_RENEWABLE)
            val allData: List<PurchaseRecord> = consumableData + subsData
            allData.forEach { data ->
                // one historical event per purchased unit
                repeat(data.quantity) {
                    // Each unit becomes its own event: a record with quantity 3 produces three
                    // identical track calls with all flags false except the final one.
                    val eventData = Data(data.productId, data.type, false, false, false, true)
                    analytics.track(
                        Payload.create(
                            eventData,
                            data.purchaseToken,
                            getPurchaseStateName(state = data.purchaseState),
                            data.purchaseTime,
                            data.price,
                            data.priceAmount,
                            data.currencyCode,
                            data.priceAmountMicros
                        )
                    )
                }
            }
            // Reached only when both history queries returned; a thrown retry signal or other
            // failure skips this, so the stored list is unchanged and the sync can run again on a
            // later connection.
            storage.addPurchases(allData.map { i -> i.productId })
        } catch (e: Exception) {
            logger.debug("Sync request for existing purchases failed")
        }
    }

    /**
     * Throws NoSuchElementException when no ProductType value matches the details' product type
     * string, and loadProductDetails does not catch it.
     */
    private fun getType(details: ProductDetails): ProductType = ProductType.values().first { it: ProductType ->
        it.value == details.productType
    }

    /**
     * Maps a non-success billing result to a PurchaseResult and emits the matching event; it is
     * also reached with response code 0 when the purchase list is empty.
     */
    private fun handlePurchaseState(billingResult: BillingResult, productId: String, type: ProductType?): PurchaseResult {
        val responseCode: Int = billingResult.responseCode
        val debugMessage: String = billingResult.debugMessage
        val data: Data = createPurchaseData(productId = productId, type = type)
        // Code 1 is the user-cancelled response, so it yields Cancelled rather than Failed.
        if (responseCode == 1) {
            logger.debug("handlePurchaseState - user canceled - productId = $productId")
            sendEvent(AnalyticsEvent("purchase_cancelled", data.toMap()))
            return PurchaseResult.Cancelled
        }
        // Every other code, including 0, yields Failed carrying the debug message, with the
        // readable error name as reason.
        logger.debug("handlePurchaseState - failed")
        val billingError: String = getBillingErrorName(responseCode = responseCode)
        sendEvent(AnalyticsEvent("purchase_failed", data.toMap() + mapOf("reason" to billingError, "detailed_reason" to debugMessage)))
        return PurchaseResult.Failed(debugMessage)
    }

    /**
     * Called for every purchase update from the client manager; the results go to the waiting
     * continuation, if any.
     */
    override suspend fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        logger.debug("onPurchasesUpdated - billingResult = $billingResult, products = ${purchases?.flatMap { purchase: Purchase -> purchase.products }}")
        val responseCode: Int = billingResult.responseCode
        // A success code with a null or empty list is handled as a failure.
        if ((responseCode != 0) || purchases.isNullOrEmpty()) {
            logger.debug("onPurchasesUpdated - failed")
            // With purchases present, one failure event is sent per product id across all
            // purchases, all using the pending product's type.
            if (!purchases.isNullOrEmpty()) {
                purchases.flatMap { purchase: Purchase ->
                    purchase.products
                }.forEachIndexed { index: Int, id: String ->
                    val pendingProductType: ProductType? = pendingProduct?.type
                    val result: PurchaseResult = handlePurchaseState(billingResult = billingResult, productId = id, type = pendingProductType)
                    // Only the first product id's result resumes the caller; the later ones only
                    // emit events.
                    if (index == 0) purchaseContinuation?.resumeSafely(result)
                }
            } else {
                // With no purchases, the event falls back to the pending product, or the id
                // "unknown" when none is pending.
                val product = pendingProduct
                val purchaseResult: PurchaseResult = handlePurchaseState(billingResult = billingResult, productId = product?.productId ?: "unknown", type = product?.type)
                purchaseContinuation?.resumeSafely(purchaseResult)
            }
        } else {
            logger.debug("onPurchasesUpdated - success")
            purchases.forEachIndexed { index: Int, p: Purchase ->
                val purchaseResult: PurchaseResult = handlePurchase(purchase = p)
                // With two successful purchases, both are handled and emit events, but the caller
                // receives only the first purchase's result.
                if (index == 0) purchaseContinuation?.resumeSafely(purchaseResult)
            }
        }
        logger.debug("onPurchasesUpdated - completed")
        // Cleared so a later update with no active flow cannot resume the same continuation again.
        purchaseContinuation = null
    }

    /**
     * Returns null both when the repository has no details for the id and when the lookup or
     * mapping throws, so events still go out without price data.
     */
    private suspend fun getPurchaseDetails(purchase: Purchase, productId: String): PurchaseRecord? {
        return try {
            val details: ProductDetails = productDetailsRepository.getDetails(productId) ?: return null
            purchase.toRecordMapper(details)
        } catch (e: Exception) {
            logger.debug("getPurchaseDetails - productId = $productId")
            null
        }
    }

    /**
     * Emits success or pending events for one purchase and records purchased ids in storage only
     * in the purchased state.
     */
    private suspend fun handlePurchase(purchase: Purchase): PurchaseResult {
        var productIdsList: List<String> = purchase.products
        // Keeps events flowing for purchases with no product ids, under the id "unknown".
        if (productIdsList.isEmpty()) productIdsList = listOf("unknown")
        logger.debug("handlePurchase - purchase = $purchase, productIds = $productIdsList")
        // State 1 is purchased; states 0 and 2 both fall through to the pending path.
        if (purchase.purchaseState == 1) {
            // details are looked up again for every purchased unit
            repeat(purchase.quantity) {
                // Events are quantity times product count: quantity 2 with two products gives four
                // details lookups and four events.
                productIdsList.forEach { productId ->
                    val details: PurchaseRecord? = getPurchaseDetails(purchase = purchase, productId = productId)
                    sendEvent(purchaseEvent(name = "purchase_succeeded", productId = productId, purchase = purchase, details = details))
                }
            }
            // Skips storing when the ids are only the "unknown" placeholder.
            if (productIdsList.firstOrNull() != "unknown") storage.addPurchases(productIdsList)
            return PurchaseResult.Success(purchase.orderId, purchase.purchaseToken)
        }
        // Non-purchased states send one pending event per product, regardless of quantity.
        logger.debug("handlePurchase - not purchased, state = ${purchase.purchaseState}")
        productIdsList.forEach { productId ->
            val details: PurchaseRecord? = getPurchaseDetails(purchase = purchase, productId = productId)
            sendEvent(purchaseEvent(name = "purchase_pending", productId = productId, purchase = purchase, details = details))
        }
        return PurchaseResult.Pending
    }

    /**
     * Merges the base flags with order and price fields; on a key clash the values from dataMap
     * win because they are on the right of the plus.
     */
    private fun purchaseEvent(name: String, productId: String, purchase: Purchase, details: PurchaseRecord?): AnalyticsEvent {
        val data: Data = createPurchaseData(productId = productId, type = details?.type)
        val stateName: String = getPurchaseStateName(state = purchase.purchaseState)
        val f: Double? = details?.priceAmount
        // Formats with a dot decimal separator whatever the device locale, so 4.5 becomes "4.50";
        // when details are missing the null argument formats as "null".
        val formatter: String = String.format(Locale.ENGLISH, "%.2f", f)
        val dataMap: Map<String, String?> = mapOf(
            "order_id" to purchase.orderId,
            "purchase_token" to purchase.purchaseToken,
            "purchase_timestamp" to purchase.purchaseTime.toString(),
            "state" to stateName,
            "price" to details?.price,
            "formatted_price" to formatter,
            "currency_code" to details?.currencyCode,
            "price_amount_micros" to details?.priceAmountMicros.toString()
        )
        // Without details, price and currency are null in the map, and price_amount_micros is the
        // text "null" because toString on a null receiver gives that string.
        return AnalyticsEvent(name, data.toMap() + dataMap)
    }

    /**
     * Turns history records into purchase records with prices, using one batch details load for
     * every id of the given type.
     */
    private suspend fun processHistoricalPurchases(type: ProductType, purchaseHistory: List<PurchaseHistoryRecord>): List<PurchaseRecord> {
        logger.debug("processHistoricalPurchases - type = $type")
        val nonEmptyPurchases: List<PurchaseHistoryRecord> = purchaseHistory.filter { purchaseHistory: PurchaseHistoryRecord -> purchaseHistory.products.isNotEmpty() }
        // Each product id becomes a request with the queried type; an id that repeats across
        // records is requested more than once.
        val productIds: List<PendingProduct> = nonEmptyPurchases.flatMap { purchaseHistory: PurchaseHistoryRecord -> purchaseHistory.products.map { productId: String -> PendingProduct(productId, type) } }
        // Ids that get no details back are dropped below, so the result can hold fewer records
        // than there are ids.
        val productDetails: List<ProductDetails> = productDetailsRepository.loadDetails(productIds)
        val purchaseData: MutableList<PurchaseRecord> = mutableListOf<PurchaseRecord>()
        nonEmptyPurchases.forEach { historicalPurchase: PurchaseHistoryRecord ->
            val purchaseDetails: List<PurchaseRecord> = historicalPurchase.products.mapNotNull { productId: String ->
                val details: ProductDetails = productDetails.firstOrNull { details: ProductDetails -> details.productId == productId }
                    ?: return@mapNotNull null
                // Price fields come from the current product details, not from the time of the
                // historical purchase.
                val priceInfo = details.toPriceInfo()
                PurchaseRecord(
                    historicalPurchase.purchaseToken,
                    productId,
                    historicalPurchase.purchaseTime,
                    1,
                    historicalPurchase.quantity,
                    priceInfo.price,
                    priceInfo.priceAmountMicros,
                    priceInfo.currencyCode,
                    priceInfo.priceAmount,
                    priceInfo.type
                )
            }
            purchaseData.addAll(purchaseDetails)
        }
        return purchaseData
    }

    /**
     * Queries history for one type and returns records, an empty list for a non-retryable failure
     * or empty history, or throws for a retryable failure.
     */
    private suspend fun queryPastPurchasesForType(type: ProductType): List<PurchaseRecord> {
        logger.debug("queryPastPurchasesForType - type = $type")
        val purchaseHistoryAwaited = billingClientManager.queryPurchaseHistory(type)
        val billingResult: BillingResult = purchaseHistoryAwaited.billingResult
        if (billingResult.responseCode != 0) {
            logger.debug("queryPastPurchasesForType - failed - response = $billingResult")
            // The thrown exception is caught in reportPurchaseEvents, which then skips storing so
            // the sync can run again on a later connection.
            if (RetryPolicy.shouldRetry(billingResult)) throw Exception("Retry when possible")
            val billingError: String = getBillingErrorName(responseCode = billingResult.responseCode)
            val debugMessage: String = billingResult.debugMessage
            // Tracked straight to analytics, bypassing eventCallback, with fixed flags marking a
            // historical query and the product as "unknown".
            analytics.track(AnalyticsEvent("purchase_client_failed", mapOf("reason" to billingError, "detailed_reason" to debugMessage) + mapOf("product" to "unknown", "type" to type.analyticsName, "first_time" to false.toString(), "during_ad" to false.toString(), "was_advertised" to false.toString(), "historical_purchase" to true.toString())))
            return emptyList()
        } else {
            val purchaseHistoryList: List<PurchaseHistoryRecord> = purchaseHistoryAwaited.purchaseHistoryList
            logger.debug("queryPastPurchasesForType - purchaseHistoryList = $purchaseHistoryList")
            // Skips the details load when there is no history.
            val purchaseHistoryData: List<PurchaseRecord> = if (purchaseHistoryList.isEmpty()) emptyList() else processHistoricalPurchases(type = type, purchaseHistory = purchaseHistoryList)
            logger.debug("queryPastPurchasesForType - purchaseHistoryData = $purchaseHistoryData")
            return purchaseHistoryData
        }
    }

    /**
     * Names the purchase state for events; any value outside 0 to 2 becomes "unknown".
     */
    private fun getPurchaseStateName(state: Int): String {
        return when (state) {
            0 -> "unspecified_state"
            1 -> "purchased"
            2 -> "pending"
            else -> "unknown"
        }
    }

    /**
     * Sends each event to exactly one place: a set callback returns Unit, which is not null, so
     * analytics is used only when no callback is set.
     */
    private fun sendEvent(event: AnalyticsEvent) {
        eventCallback?.invoke(event) ?: analytics.track(event)
    }

    /**
     * Names a billing response code for the reason field; codes not listed become "unknown".
     */
    private fun getBillingErrorName(responseCode: Int): String {
        return when (responseCode) {
            0 -> "ok"
            1 -> "user_canceled"
            2 -> "service_unavailable"
            3 -> "billing_unavailable"
            4 -> "item_unavailable"
            5 -> "developer_error"
            6 -> "error"
            7 -> "item_already_owned"
            8 -> "item_not_owned"
            -1 -> "service_disconnected"
            -2 -> "feature_not_supported"
            -36 -> "feature_deprecated"
            12 -> "network_error"
            else -> "unknown"
        }
    }

    /**
     * Returns loaded products as ProductInfo followed by the requested products that got no
     * details, so callers receive every requested product back in one of the two forms.
     */
    override suspend fun loadProductDetails(products: List<PendingProduct>): List<PendingProduct> {
        return withContext(ioDispather) {
            logger.debug("load - productIds = $products")
            // An empty request returns at once without touching the repository.
            if (products.isEmpty()) return@withContext emptyList<PendingProduct>()
            try {
                val productDetails: List<ProductDetails> = productDetailsRepository.loadDetails(products)
                val purchaseData: List<ProductInfo> = productDetails.map { details: ProductDetails ->
                    val type: ProductType = getType(details)
                    val priceInfo = details.toPriceInfo()
                    // A product with no price is still returned, but a fetch failure is also
                    // tracked for it.
                    if (priceInfo.price == null) {
                        analytics.track(AnalyticsEvent("purchase_product_fetch_failed", mapOf("product" to details.productId, "type" to type.analyticsName, "reason" to "unknown_price")))
                    }
                    ProductInfo(
                        details.productId,
                        details.name,
                        priceInfo.price,
                        details.description,
                        priceInfo.priceAmountMicros,
                        priceInfo.currencyCode,
                        priceInfo.billingPeriod,
                        type
                    )
                }
                val productIds: List<String> = purchaseData.map { product: ProductInfo -> product.productId }
                logger.debug("load - loaded ids = $productIds")
                // A product counts as invalid when its id is missing from the loaded ids, so with
                // three requested and two loaded, one invalid entry is reported.
                val invalidProducts: List<PendingProduct> = products.filter { product: PendingProduct ->
                    !productIds.contains(element = product.productId)
                }
                logger.debug("load - invalidProducts ids = ${invalidProducts.joinToString { product: PendingProduct -> product.productId }}")
                // The reason reflects client readiness at the moment of the check, not at the time
                // of the load.
                val reason: String = if (billingClientManager.billingClient?.isReady == true) "unknown_product" else "billing_not_ready"
                invalidProducts.forEach { product ->
                    analytics.track(AnalyticsEvent("purchase_product_fetch_failed", mapOf("product" to product.productId, "type" to product.type.analyticsName, "reason" to reason)))
                }
                purchaseData + invalidProducts
            } catch (e: BillingException) {
                logger.debug("load - failed")
                // Only BillingException is swallowed here; other exceptions, such as one from
                // getType, reach the caller.
                emptyList()
            }
        }
    }

    /**
     * Must run before purchases or product loads, because it creates the client and sets
     * billingClient, the listener and the callback handle used by them.
     */
    suspend fun startConnection() {
        val onStateChanged: suspend (ConnectionState) -> Unit = { state ->
            logger.debug("startConnection - isQuerying = ${isQuerying.get()}, state = ${state.status}")
            if (state.status == ConnectionStatus.ON_CONNECTED) {
                // Avoids loading the config twice during the first connection; reconnections later
                // do reload it.
                if (!isQuerying.get()) {
                    billingConfigCache.load(billingClientManager)
                }
                val repository = productDetailsRepository
                repository.logger.debug("refresh - requested")
                val shouldRefresh: Boolean
                // A negative time means no refresh has happened yet.
                if (repository.lastRefreshTime < 0L) {
                    repository.logger.debug("refresh - first load")
                    shouldRefresh = true
                } else if (repository.storage.state.productIdsByType.any { entry -> entry.value.isNotEmpty() }) {
                    repository.logger.debug("refresh - products waiting")
                    shouldRefresh = true
                } else {
                    // Otherwise refresh only after 20 minutes: a last refresh 5 minutes ago gives
                    // 300000 ms, which is below 1200000, so it is skipped and logged as 5 min.
                    val elapsed: Long = System.currentTimeMillis() - repository.lastRefreshTime
                    // refresh at most every 20 minutes
                    if (elapsed < 1200000) {
                        repository.logger.debug("refresh - skipped, last refresh ${elapsed / 60000} min ago")
                        shouldRefresh = false
                    } else {
                        repository.logger.debug("refresh - last refresh ${elapsed / 60000} min ago")
                        shouldRefresh = true
                    }
                }
                if (shouldRefresh) {
                    // The time is stored before refresh runs, so a refresh that throws still
                    // delays the next one by the same interval.
                    repository.lastRefreshTime = System.currentTimeMillis()
                    repository.refresh()
                }
                // Runs on every connected state, but returns early once the stored purchase list
                // is set.
                reportPurchaseEvents()
            }
        }
        billingClientManager.logger.debug("startConnection")
        // The client delivers purchase updates to the manager and keeps pending purchases enabled
        // for one-time products.
        val newClient: BillingClient = BillingClient.newBuilder(billingClientManager.context)
            .setListener(billingClientManager)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        // older billing libraries still expose the purchase history query
        billingClientManager.billingListener = try {
            // getMethod throws NoSuchMethodException when the client lacks this method, and
            // Class.forName ClassNotFoundException when the listener class is gone; either
            // selects the fallback listener.
            newClient.javaClass.getMethod("queryPurchaseHistoryAsync", String::class.java, Class.forName("com.android.billingclient.api.PurchaseHistoryResponseListener"))
            ReflectiveBillingListener(newClient, TaggedLogger(ReflectiveBillingListener::class.simpleName!!))
        } catch (e: ReflectiveOperationException) {
            FallbackBillingListener(newClient, TaggedLogger(ClassNameUtils.nameOf(FallbackBillingListener::class.java)))
        }
        // Assigned before the callback is registered and the wait begins, so state callbacks and
        // loads see the new client.
        billingClientManager.billingClient = newClient
        billingClientManager.connectionCallbackHandle = billingClientManager.connectionCallbacks.register(ConnectionCallback(billingClientManager, onStateChanged))
        // The same state callback is passed here, so a connected state runs the refresh and
        // historical sync.
        val billingState: ConnectionState = billingClientManager.awaitConnectionState(onStateChanged)
        if (billingState.status == ConnectionStatus.ON_CONNECTED) {
            logger.debug("startConnection - loading billing config")
            // Loaded here once for the first connection; later connected callbacks reload it when
            // isQuerying is false.
            billingConfigCache.load(billingClientManager)
        }
        // Set after the first connection attempt, whether it connected or not, so later connected
        // callbacks also reload the config.
        isQuerying.set(false)
    }
}
