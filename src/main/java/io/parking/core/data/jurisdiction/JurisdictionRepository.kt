/*
 * Fetches the country list on each call and reports it through a LiveData. That LiveData starts as
 * LOADING, then gets SUCCESS or ERROR posted from the io thread.
 */
package io.parking.core.data.jurisdiction

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import retrofit2.HttpException
import javax.inject.Inject

/** The countries and subdivisions that the server knows plates of. */
class JurisdictionRepository @Inject constructor(
    private val service: JurisdictionService,
    private val schedulerPool: SchedulerPool
) {
    fun loadCountries(): LiveData<Resource<List<Jurisdiction>?>> {
        val liveData = MutableLiveData<Resource<List<Jurisdiction>?>>(Resource.loading(null))
        service.getCountries().subscribeOn(schedulerPool.io).subscribe(
            { liveData.postValue(Resource.success(it)) },
            { e -> liveData.postValue(Resource.error(e.message ?: "", null, (e as? HttpException)?.code()?.let { Resource.Error(it) })) }
        )
        return liveData
    }
}
