/*
 * Connects the Moloco SDK to the mediation core. initialize parses the init params, stores the
 * application context and starts the SDK, suspending until the SDK's callback reports the result;
 * consent is then applied. isInitialized reports the SDK's own state and reapplies consent
 * whenever the SDK is already running. The create*Adapter methods parse load params into banner,
 * interstitial or rewarded adapters. The three server-bidder factories share one anonymous adapter
 * that fetches a bid token, and that path fails until initialize has stored the context.
 */
package com.drabenex.xmediator.mediation.moloco

import android.app.Activity
import android.app.Application
import android.content.Context
import com.drabenex.xmediator.core.domain.banner.BannerAdapter
import com.drabenex.xmediator.core.domain.banner.BannerSize
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.MediationNetwork
import com.drabenex.xmediator.core.domain.mediation.adapters.InterstitialAdapter
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderNetwork
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.domain.rewarded.RewardedAdapter
import com.drabenex.xmediator.core.utils.wrapCallback
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.mediation.moloco.adapter.mediation.MolocoBannerAdapter
import com.drabenex.xmediator.mediation.moloco.adapter.mediation.MolocoInterstitialAdapter
import com.drabenex.xmediator.mediation.moloco.adapter.mediation.MolocoRewardedAdapter
import com.drabenex.xmediator.mediation.moloco.entities.Consent
import com.drabenex.xmediator.mediation.moloco.entities.MolocoInitParams
import com.drabenex.xmediator.mediation.moloco.entities.MolocoLoadParams
import com.drabenex.xmediator.mediation.moloco.utils.moloco
import com.moloco.sdk.publisher.Initialization
import com.moloco.sdk.publisher.MediationInfo
import com.moloco.sdk.publisher.Moloco
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext

class XMediatorMolocoMediationNetwork : ServerBidderNetwork, MediationNetwork {

    /**
     * Set only by initialize, after the init params parse. The server-bidder adapter reads it to
     * request a bid token, so bidding before initialize fails.
     */
    private var context: Context? = null
    private var initialized = false

    /**
     * Asks the SDK directly rather than a local flag. When the SDK is already up, consent parsed
     * from these params is pushed again, so updated consent applies without a new initialize.
     */
    override suspend fun isInitialized(params: Map<String, Any?>, applicationContext: Context): Either<AdapterLoadError, Boolean> {
        val isMolocoInitialized = Moloco.isInitialized()
        if (isMolocoInitialized) {
            val consent = Consent.createFrom(params)
            updateConsent(consent)
        }
        // Always a success: false means "not initialized", not an error.
        return success(isMolocoInitialized)
    }

    override suspend fun initialize(
        params: Map<String, Any?>,
        applicationContext: Context,
        activity: WeakReference<Activity>
    ): Either<AdapterLoadError, Unit> {
        // A parse failure returns its error without storing the context or calling the SDK.
        return when (val creationResult = MolocoInitParams.create(params)) {
            is Either.Error -> error(creationResult.error)
            is Either.Success -> {
                // Stored before the SDK call, so it stays set even if initialization then fails.
                context = applicationContext
                initMoloco(applicationContext, creationResult.value)
            }
        }
    }

    /**
     * wrapCallback turns the SDK's completion callback into a suspending result; each branch below
     * resumes the continuation once.
     */
    private suspend fun initMoloco(
        applicationContext: Context,
        initParams: MolocoInitParams
    ): Either<AdapterLoadError, Unit> = wrapCallback(coroutineContext) { safeContinuation ->
        Moloco.initialize(
            com.moloco.sdk.publisher.init.MolocoInitParams(
                applicationContext,
                initParams.appKey,
                MediationInfo(initParams.name),
            )
        ) {
            // Consent is applied only after a successful start. Any other status maps to
            // AdapterLoadError.Initialization, and the SDK's description is only logged.
            if (it.initialization == Initialization.SUCCESS) {
                XMediatorLogger.debug(Category.moloco) { "Initialization: success" }
                updateConsent(initParams.consent)
                safeContinuation.resume(success(Unit))
            } else {
                XMediatorLogger.error(Category.moloco) {
                    "Initialization: error ${it.description}"
                }
                safeContinuation.resume(error(AdapterLoadError.Initialization))
            }
        }
    }

    /**
     * PrivacySettings takes the three flags by position, so their order here must match the SDK's
     * parameters.
     */
    private fun updateConsent(consent: Consent) {
        MolocoPrivacy.setPrivacy(
            MolocoPrivacy.PrivacySettings(
                consent.hasUserConsent,
                consent.isChildDirected,
                consent.doNotSell,
            )
        )
    }

    override suspend fun createBannerAdapter(
        bannerSize: BannerSize,
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, BannerAdapter> {
        // The banner adapter also gets the requested size, which later picks the SDK creation
        // call; nothing is sent to the SDK until the adapter's load().
        return when (val creationResult = MolocoLoadParams.createFrom(params)) {
            is Either.Error -> error(creationResult.error)
            is Either.Success -> success(
                MolocoBannerAdapter(
                    creationResult.value,
                    bannerSize,
                    activityWeakReference,
                )
            )
        }
    }

    override suspend fun createInterstitialAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, InterstitialAdapter> {
        // Same parse-then-wrap path as the banner, without a size.
        return when (val creationResult = MolocoLoadParams.createFrom(params)) {
            is Either.Error -> error(creationResult.error)
            is Either.Success -> success(
                MolocoInterstitialAdapter(
                    creationResult.value,
                    activityWeakReference,
                )
            )
        }
    }

    override suspend fun createRewardedAdapter(
        params: Map<String, Any?>,
        application: Application,
        activityWeakReference: WeakReference<Activity>
    ): Either<AdapterLoadError, RewardedAdapter> {
        // Same parse-then-wrap path, producing the rewarded adapter.
        return when (val creationResult = MolocoLoadParams.createFrom(params)) {
            is Either.Error -> error(creationResult.error)
            is Either.Success -> success(
                MolocoRewardedAdapter(
                    creationResult.value,
                    activityWeakReference,
                )
            )
        }
    }

    /**
     * The banner, interstitial and video factories each return a new adapter per call and never an
     * error.
     */
    override fun createBannerServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return success(createServerBidderAdapter())
    }

    override fun createInterstitialServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return success(createServerBidderAdapter())
    }

    override fun createVideoServerBidderAdapter(): Either<AdapterLoadError, ServerBidderAdapter> {
        return success(createServerBidderAdapter())
    }

    /**
     * The anonymous adapter reads the network's context at call time, not at creation. An adapter
     * made before initialize therefore works once initialize has run.
     */
    private fun createServerBidderAdapter(): ServerBidderAdapter = object : ServerBidderAdapter {

        override suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse> {
            return wrapCallback(coroutineContext) { safeContinuation ->
                val context = this@XMediatorMolocoMediationNetwork.context
                // Without a stored context, fails at once without calling the SDK.
                if (context == null) {
                    XMediatorLogger.debug(Category.moloco) { "Moloco has not been initialized, context is null" }
                    safeContinuation.resume(error(AdapterLoadError.RequestFailed(message = "MISSING_ACTIVITY")))
                } else {
                    Moloco.getBidToken(context) { bidToken, bidTokenError ->
                        val endpoint = Moloco.getBidRequestEndpoint()
                        // Success needs no SDK error, a non-null endpoint and a non-blank token.
                        // The endpoint only gates success; it is not passed on.
                        if (bidTokenError == null && endpoint != null && bidToken.isNotBlank()) {
                            // The token goes to the server as the buyer_uid parameter.
                            val params = mapOf("buyer_uid" to bidToken)
                            XMediatorLogger.debug(Category.moloco) { "BidToken success: $params" }
                            safeContinuation.resume(success(ServerBidderAdapterResponse(params)))
                        } else {
                            XMediatorLogger.error(Category.moloco) { "Invalid bid token or bid request endpoint. Token: $bidToken - Endpoint: $endpoint" }
                            safeContinuation.resume(
                                error(
                                    AdapterLoadError.RequestFailed(
                                        if (bidTokenError != null) {
                                            // Code, name and description use the same precedence:
                                            // an SDK error wins, else a blank token gives
                                            // -200/EMPTY_TOKEN, else -300/UNKNOWN_ERROR. For
                                            // example, token "abc" with a null endpoint and no
                                            // error yields -300 and "Moloco didn't return specific
                                            // error".
                                            bidTokenError.errorCode
                                        } else if (bidToken.isBlank()) {
                                            -200
                                        } else {
                                            -300
                                        },
                                        bidTokenError?.name ?: if (bidToken.isBlank()) {
                                            "EMPTY_TOKEN"
                                        } else {
                                            "UNKNOWN_ERROR"
                                        },
                                        bidTokenError?.description ?: if (bidToken.isBlank()) {
                                            "Bid token is empty"
                                        } else {
                                            "Moloco didn't return specific error"
                                        }
                                    )
                                )
                            )
                        }
                    }
                }
            }
        }
    }
}
