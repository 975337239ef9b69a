package io.parking.core.data.payments

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiEmptyResponse
import io.parking.core.data.api.ApiErrorResponse
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.ApiSuccessResponse
import retrofit2.Response

/** LOADING first (unless not [showLoading]), then the call's outcome; [onSuccess] sees the body of a successful call. */
fun <T> loadResource(call: LiveData<ApiResponse<T>>, showLoading: Boolean = true, onSuccess: (T?) -> Unit = {}): LiveData<Resource<T>> =
    MediatorLiveData<Resource<T>>().apply {
        if (showLoading) value = Resource.loading(null)
        addSource(call) { response ->
            removeSource(call)
            value = when (response) {
                is ApiSuccessResponse -> Resource.success(response.body).also { onSuccess(response.body) }
                is ApiEmptyResponse -> Resource.success<T>(null).also { onSuccess(null) }
                is ApiErrorResponse -> Resource.error(response.errorMessage, null, Resource.Error(response.code))
            }
        }
    }

/** A suspending call's outcome as a Resource: the body, or the error's message and HTTP code (0 when no answer came). */
suspend fun <T> resourceOf(call: suspend () -> Response<T>): Resource<T> = try {
    val response = call()
    if (response.isSuccessful) {
        Resource.success(response.body())
    } else {
        Resource.error(response.errorBody()?.string()?.ifEmpty { null } ?: response.message(), null, Resource.Error(response.code()))
    }
} catch (e: java.io.IOException) {
    Resource.error(e.message ?: "", null, Resource.Error(0))
}
