/*
 * Declares the Retrofit multipart POST to the logging endpoint, which returns an ApiResponse
 * wrapped in LiveData.
 */
package io.parking.core.data.logging

import androidx.lifecycle.LiveData

import io.parking.core.data.api.ApiResponse

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface PPLoggerService {
    @Multipart
    @POST("ppLogger.php")
    fun reportProblem(
        @Part("comment") comment: RequestBody,
        @Part("appname") appname: RequestBody,
        @Part("servermode") servermode: RequestBody,
        @Part("id") id: RequestBody,
        @Part("whitelabeloperatorid") whiteLabelId: RequestBody,

        @Part filePart: MultipartBody.Part?
    ): LiveData<ApiResponse<PPLoggerResponse>>
}
