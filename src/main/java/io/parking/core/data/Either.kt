package io.parking.core.data

/** A call's result for suspending callers: the value, or the failure with the server's code. */
sealed class Either<out T> {
    data class Success<T>(val value: T) : Either<T>()
    data class Error(val value: Failure) : Either<Nothing>()

    data class Failure(val errorCode: Int, val message: String?)
}
