/*
 * Retrofit API for the country list, each country with its subdivisions.
 */
package io.parking.core.data.jurisdiction

import io.reactivex.Single
import retrofit2.http.GET

interface JurisdictionService {
    @GET("jurisdictions/countries")
    fun getCountries(): Single<List<Jurisdiction>>
}
