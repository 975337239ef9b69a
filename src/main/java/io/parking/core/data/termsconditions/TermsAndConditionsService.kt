/*
 * Retrofit endpoints for legal documents: all of them, only the unaccepted ones, and a POST that
 * accepts documents by the ids sent as its body.
 */
package io.parking.core.data.termsconditions

import io.reactivex.Completable
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST

interface TermsAndConditionsService {
    @GET("terms")
    fun getDocuments(): Single<List<TermsAndConditions>>

    @GET("terms/unaccepted")
    fun getUnacceptedDocuments(): Single<List<TermsAndConditions>>

    @POST("terms/accept")
    fun acceptDocuments(@Body ids: List<String>): Completable
}
