package io.parking.core.data

enum class Status {
    SUCCESS,
    ERROR,
    LOADING
}

/**
 * A value with its loading state: loading, success, or error with a message and the error's code.
 */
data class Resource<out T>(val status: Status, val data: T?, val message: String? = null, val error: Error? = null) {

    data class Error(val code: Int) {
        fun isServerError(): Boolean = code >= 500
    }

    companion object {
        fun <T> success(data: T?): Resource<T> = Resource(Status.SUCCESS, data, null)

        fun <T> error(message: String, data: T?, error: Error? = null): Resource<T> =
            Resource(Status.ERROR, data, message, error)

        fun <T> loading(data: T?): Resource<T> = Resource(Status.LOADING, data, null)
    }
}
