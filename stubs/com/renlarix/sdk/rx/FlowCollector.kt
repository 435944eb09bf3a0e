// Stand-in for the RenlaRix ads SDK (not served): receiver of the results its flows emit.
package com.renlarix.sdk.rx

import com.renlarix.sdk.exception.Either

interface FlowCollector<T : Any> {
    fun emit(result: Either<Throwable, T>)
}
