package com.drabenex.xmediator.mediation.draratix

import com.drabenex.xmediator.core.domain.core.Either
import com.drabenex.xmediator.core.domain.core.success
import com.drabenex.xmediator.core.domain.mediation.errors.AdapterLoadError

/**
 * Remembers the init params of the last successful initialization, so isInitialized answers true
 * only for that same set of params.
 */
internal class SingleInit {
    @Volatile
    private var initializedWith: Any? = null

    fun wasInitializedWith(params: Any) {
        initializedWith = params
    }

    fun isInitializedFor(params: Any): Either<AdapterLoadError, Boolean> = success(initializedWith == params)
}
