/*
 * Sorts each Retrofit outcome into one of three cases that loadResource switches on. A thrown
 * failure becomes an error with code 0, since no HTTP status exists for it.
 */
package io.parking.core.data.api

import retrofit2.Response

/** A Retrofit call's outcome: the body, or the error's message and code. */
sealed class ApiResponse<T> {
    companion object {
        fun <T> create(error: Throwable): ApiErrorResponse<T> = ApiErrorResponse(error.message ?: "unknown error", 0)

        fun <T> create(response: Response<T>): ApiResponse<T> = if (response.isSuccessful) {
            val body = response.body()
            // A 204 or a null body both give the empty case, so a success case always carries a
            // non-null body.
            if (body == null || response.code() == 204) ApiEmptyResponse() else ApiSuccessResponse(body)
        } else {
            // The error body's text is used first; an empty or missing one falls back to the
            // status line's message.
            ApiErrorResponse(response.errorBody()?.string()?.ifEmpty { null } ?: response.message(), response.code())
        }
    }
}

class ApiEmptyResponse<T> : ApiResponse<T>()

data class ApiSuccessResponse<T>(val body: T) : ApiResponse<T>()

data class ApiErrorResponse<T>(val errorMessage: String, val code: Int) : ApiResponse<T>()
