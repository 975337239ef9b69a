package io.parking.core.data.jurisdiction

import io.reactivex.Single
import retrofit2.http.GET

interface JurisdictionService {
    @GET("jurisdictions")
    fun getCountries(): Single<List<Jurisdiction>>
}
