package com.drabenex.xmediator.core.domain.core

/**
 * Result of an operation: an Error holding E or a Success holding V. Both sides are covariant, so
 * an Either with a narrower error or value type is accepted where a wider one is expected.
 */
sealed class Either<out E, out V> {
    data class Error<out E>(val error: E) : Either<E, Nothing>()
    data class Success<out V>(val value: V) : Either<Nothing, V>()

    inline fun <R> map(transform: (V) -> R): Either<E, R> = when (this) {
        is Error -> this
        is Success -> Success(transform(value))
    }

    inline fun <R> flatMap(transform: (V) -> Either<@UnsafeVariance E, R>): Either<E, R> = when (this) {
        is Error -> this
        is Success -> transform(value)
    }
}

fun <E> error(error: E): Either<E, Nothing> = Either.Error(error)

fun <V> success(value: V): Either<Nothing, V> = Either.Success(value)

@JvmName("toError")
fun <E> E.error(): Either<E, Nothing> = Either.Error(this)

@JvmName("toSuccess")
fun <V> V.success(): Either<Nothing, V> = Either.Success(this)

/**
 * The success value, or null for an error.
 */
val <V> Either<*, V>.value: V?
    get() = (this as? Either.Success<V>)?.value
