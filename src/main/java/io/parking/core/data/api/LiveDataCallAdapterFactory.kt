/*
 * Lets a Retrofit service method declared as LiveData<ApiResponse<T>> return a LiveData that sends
 * its request the first time it becomes active and posts the wrapped outcome. The factory checks
 * the declared type and passes T to the adapter, and Retrofit parses the body as T.
 */
package io.parking.core.data.api

import androidx.lifecycle.LiveData
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicBoolean

/** Lets a Retrofit service return LiveData<ApiResponse<T>>, which runs the call when first observed. */
class LiveDataCallAdapterFactory : CallAdapter.Factory() {
    override fun get(returnType: Type, annotations: Array<Annotation>, retrofit: Retrofit): CallAdapter<*, *>? {
        // Returning null lets Retrofit try its other adapter factories for return types that are
        // not LiveData.
        if (getRawType(returnType) != LiveData::class.java) return null
        val observableType = getParameterUpperBound(0, returnType as ParameterizedType)
        require(getRawType(observableType) == ApiResponse::class.java && observableType is ParameterizedType) {
            "type must be LiveData<ApiResponse<T>>"
        }
        return LiveDataCallAdapter<Any>(getParameterUpperBound(0, observableType))
    }

    private class LiveDataCallAdapter<R>(private val responseType: Type) : CallAdapter<R, LiveData<ApiResponse<R>>> {
        override fun responseType() = responseType

        override fun adapt(call: Call<R>): LiveData<ApiResponse<R>> = object : LiveData<ApiResponse<R>>() {
            private val started = AtomicBoolean(false)
            override fun onActive() {
                // The flag stops a later reactivation, such as an observer leaving and coming
                // back, from enqueueing again, since a Retrofit Call can run only once.
                if (started.compareAndSet(false, true)) {
                    call.enqueue(object : Callback<R> {
                        override fun onResponse(call: Call<R>, response: Response<R>) = postValue(ApiResponse.create(response))
                        override fun onFailure(call: Call<R>, t: Throwable) = postValue(ApiResponse.create(t))
                    })
                }
            }
        }
    }
}
