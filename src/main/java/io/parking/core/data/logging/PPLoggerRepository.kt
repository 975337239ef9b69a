/*
 * Uploads a problem report with an attached file to the logging service and exposes the result as
 * LiveData. reportProblem wraps the request in a NetworkUnboundResource that runs on the app
 * executors. Its createCall turns each text value into a form body, adds the file as a part named
 * "file", and passes all six parts to the service in one call.
 */
package io.parking.core.data.logging

import io.parking.core.data.AppExecutors
import io.parking.core.data.NetworkUnboundResource

import java.io.File
import javax.inject.Inject

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

class PPLoggerRepository @Inject constructor(
    val appExecutors : AppExecutors,
    val service : PPLoggerService
) {

    fun reportProblem(
        comment: String,
        appName: String,
        serverMode: String,
        id: String,
        whiteLabelOperatorId: String,
        file: File
    ) = object : NetworkUnboundResource<PPLoggerResponse> (appExecutors) {

        override fun createCall() = run {
            // The file is sent with a wildcard media type, not one matched to its content.
            val fileBufferBody = file.asRequestBody("*/*".toMediaTypeOrNull())
            val multiPartBody   =
                MultipartBody.Part.createFormData("file", file.name, fileBufferBody)
            // Each text value becomes a plain body with the multipart form media type.
            val commentBody = comment.toRequestBody(MultipartBody.FORM)
            val appNameBody = appName.toRequestBody(MultipartBody.FORM)
            val serverModeBody = serverMode.toRequestBody(MultipartBody.FORM)
            val idBody = id.toRequestBody(MultipartBody.FORM)
            val whiteLabelOperatorIdBody =  whiteLabelOperatorId.toRequestBody(MultipartBody.FORM)
            service.reportProblem(commentBody,appNameBody, serverModeBody,idBody,whiteLabelOperatorIdBody,multiPartBody)
        }

    }.asLiveData()
}
