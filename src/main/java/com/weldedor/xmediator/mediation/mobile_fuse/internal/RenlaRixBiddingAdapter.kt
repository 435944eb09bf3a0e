/*
 * Supplies a RenlaRix bidding token to a mediation server bidder as the "buyer_uid" server param.
 * setContext stores the context used for token requests. getServerParams then returns a cached
 * response, or suspends in getBiddingToken while TokenGeneratorCallback carries the SDK's answer
 * back. The context, the weak activity and the cached response all live in this singleton object,
 * so every caller shares them.
 */
package com.weldedor.xmediator.mediation.mobile_fuse.internal

import android.app.Activity
import android.content.Context
import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.core.value
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.adapters.ServerBidderAdapter
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.drabenex.xmediator.core.utils.wrapCallback
import com.renlarix.sdk.RenlaRix
import com.renlarix.sdk.RenlaRixSettings
import com.renlarix.sdk.internal.RenlaRixBiddingTokenProvider
import com.renlarix.sdk.internal.RenlaRixBiddingTokenRequest
import java.lang.ref.WeakReference
import kotlin.coroutines.coroutineContext

/**
 * Server bidder adapter that provides RenlaRix bidding tokens as server params.
 */
object RenlaRixBiddingAdapter : ServerBidderAdapter {

    /**
     * Fallback context, used only when the weak activity reference is missing or already cleared.
     */
    private var appContext: Context? = null
    /**
     * Weak, so the adapter does not keep an Activity alive; get() can return null once the
     * activity is collected.
     */
    private var activityRef: WeakReference<Activity>? = null
    /**
     * Nothing in this object clears this value, and setContext leaves it alone, so once it is set
     * no new token is fetched.
     */
    private var cachedResponse: ServerBidderAdapterResponse? = null

    /**
     * Stores the context and activity used to request bidding tokens.
     */
    fun setContext(
        context: Context,
        activity: WeakReference<Activity>
    ) {
        XMediatorLogger.debug(Category.renlaRix) {
            "Updating context"
        }
        appContext = context
        // Both values are overwritten. Only later token requests see them; a response already
        // cached is unaffected.
        activityRef = activity
    }

    /**
     * Returns the cached token response, or generates a new bidding token when none is cached.
     */
    override suspend fun getServerParams(): Either<AdapterLoadError, ServerBidderAdapterResponse> {
        XMediatorLogger.debug(Category.renlaRix) {
            "Getting server params"
        }

        // If cache exists return it
        cachedResponse?.let {
            XMediatorLogger.debug(Category.renlaRix) {
                "Using cached token: ${it.serverParams["buyer_uid"]}"
            }
            // Returning early skips token generation, so one buyer_uid is reused for all later
            // calls.
            return success(it)
        }

        // Else get the bidding token
        return getBiddingToken().also {
            // The cache takes `value` of the result, but the full result, error included, still
            // goes back to the caller.
            cachedResponse = it.value
        }
    }

    private suspend fun getBiddingToken(): Either<AdapterLoadError, ServerBidderAdapterResponse> {
        return wrapCallback<Either<AdapterLoadError, ServerBidderAdapterResponse>>(coroutineContext) { continuation ->
            XMediatorLogger.debug(Category.renlaRix) {
                "Generating bidding token"
            }

            // Built before the context check, so privacy preferences and test mode are read fresh
            // on each request.
            val tokenRequest = RenlaRixBiddingTokenRequest(
                privacyPreferences = RenlaRix.getPrivacyPreferences(),
                testMode = RenlaRixSettings.isTestMode()
            )

            // Prefer the current activity, falling back to the stored context
            val context = activityRef?.get() ?: appContext ?: run {
                // With neither a live activity nor a stored context, the call resumes with a
                // MISSING_CONTEXT error and the provider is never called.
                continuation.resume(
                    error(
                        AdapterLoadError.RequestFailed(
                            message = "MISSING_CONTEXT"
                        )
                    )
                )
                // Leaves only the wrapCallback lambda, so the provider call below is skipped.
                return@wrapCallback
            }

            // The answer arrives later through TokenGeneratorCallback, as buyer_uid mapped to the
            // token or as a TOKEN_GENERATION_FAILED error.
            RenlaRixBiddingTokenProvider.getToken(
                tokenRequest,
                context,
                TokenGeneratorCallback(continuation)
            )
        }
    }
}
