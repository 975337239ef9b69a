package io.parking.core.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import io.parking.core.data.api.ApiEmptyResponse
import io.parking.core.data.api.ApiErrorResponse
import io.parking.core.data.api.ApiResponse
import io.parking.core.data.api.ApiSuccessResponse

/**
 * A server call whose answer is not kept on the device: [asLiveData] gives LOADING, then the
 * answer as SUCCESS, or ERROR with its message and HTTP code. The call starts on the main thread.
 */
abstract class NetworkUnboundResource<T>(private val appExecutors: AppExecutors) {

    private val result = MediatorLiveData<Resource<T>>()

    protected abstract fun createCall(): LiveData<ApiResponse<T>>

    fun asLiveData(): LiveData<Resource<T>> {
        appExecutors.mainThread.execute {
            result.value = Resource.loading(null)
            val call = createCall()
            result.addSource(call) { response ->
                result.removeSource(call)
                result.value = when (response) {
                    is ApiSuccessResponse -> Resource.success(response.body)
                    is ApiEmptyResponse -> Resource.success(null)
                    is ApiErrorResponse -> Resource.error(response.errorMessage, null, Resource.Error(response.code))
                }
            }
        }
        return result
    }
}
