package com.weldedor.xmediator.mediation.mobile_fuse.internal

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.domain.prebid.entities.ServerBidderAdapterResponse
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.renlarix.sdk.internal.TokenGeneratorListener

/**
 * Bridges RenlaRix token callbacks to a suspended caller. Each listener method resumes the
 * shared continuation with either a success or an error result.
 */
internal class TokenGeneratorCallback(
    private val continuation: SafeContinuation<Either<AdapterLoadError, ServerBidderAdapterResponse>>
) : TokenGeneratorListener {

    override fun onTokenGenerated(token: String) {
        XMediatorLogger.debug(Category.renlaRix) {
            "Generated token: $token"
        }
        // The token travels as the "buyer_uid" server param, the same key the adapter reads when
        // logging a cached token.
        continuation.resume(
            success(
                ServerBidderAdapterResponse(
                    serverParams = mapOf("buyer_uid" to token)
                )
            )
        )
    }

    override fun onTokenGenerationFailed(error: String) {
        XMediatorLogger.error(Category.renlaRix) {
            "Failed to generate token: $error"
        }
        // The SDK's failure text is kept as details under the fixed message
        // "TOKEN_GENERATION_FAILED".
        continuation.resume(
            error(
                AdapterLoadError.RequestFailed(
                    message = "TOKEN_GENERATION_FAILED",
                    details = error
                )
            )
        )
    }
}
