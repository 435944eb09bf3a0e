/*
 * Turns the RenlaRix init listener callbacks into an Either result by resuming the continuation
 * passed in by the suspended caller.
 */
package com.weldedor.xmediator.mediation.mobile_fuse.internal

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.error
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError
import com.drabenex.xmediator.core.utils.SafeContinuation
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.renlarix.sdk.SdkInitListener

internal class SdkInitCallback(
    private val continuation: SafeContinuation<Either<AdapterLoadError, Unit>>,
) : SdkInitListener {

    override fun onInitSuccess() {
        continuation.resume(success(Unit))
    }

    override fun onInitError() {
        XMediatorLogger.error(Category.renlaRix) { "RenlaRix initialization failed" }
        // No SDK detail comes with a failure, so every failure becomes
        // AdapterLoadError.Initialization.
        continuation.resume(error(AdapterLoadError.Initialization))
    }
}
