package com.weldedor.xmediator.mediation.mobile_fuse.internal

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.wrapCallback
import com.renlarix.sdk.RenlaRix
import kotlin.coroutines.coroutineContext

internal object RenlaRixInit {
    /**
     * Suspends until RenlaRix reports through SdkInitCallback. Repeated calls start init again,
     * because nothing here caches the result.
     */
    suspend fun initRenlaRixSuspend(): Either<AdapterLoadError, Unit> {
        return wrapCallback(coroutineContext) { continuation ->
            RenlaRix.init(SdkInitCallback(continuation))
        }
    }
}
