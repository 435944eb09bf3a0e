// Stand-in for the RenlaRix ads SDK (not served): the result type its flows emit.
package com.renlarix.sdk.exception

sealed class Either<out L, out R>

class SuccessResult<out R>(val value: R) : Either<Nothing, R>()
