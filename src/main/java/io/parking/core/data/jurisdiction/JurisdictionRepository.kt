package io.parking.core.data.jurisdiction

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import javax.inject.Inject

/** The countries the server knows, loaded anew on each call. */
class JurisdictionRepository @Inject constructor(
    private val service: JurisdictionService,
    private val schedulerPool: SchedulerPool
) {
    fun loadCountries(): LiveData<Resource<List<Jurisdiction>?>> {
        val liveData = MutableLiveData<Resource<List<Jurisdiction>?>>(Resource.loading(null))
        service.getCountries().subscribeOn(schedulerPool.io).subscribe(
            { liveData.postValue(Resource.success(it)) },
            { liveData.postValue(Resource.error(it.message ?: "", null)) }
        )
        return liveData
    }
}
