package io.parking.core.data.termsconditions

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.reactivex.Single
import javax.inject.Inject

/** The legal documents from the server, and the user's acceptance of them. */
class TermsAndConditionsRepository @Inject constructor(
    private val service: TermsAndConditionsService,
    private val schedulerPool: SchedulerPool,
    private val dao: TermsAndConditionsDao
) {
    fun getDocuments(): LiveData<Resource<List<TermsAndConditions>>> = load(service.getDocuments())

    fun getUnacceptedDocuments(): LiveData<Resource<List<TermsAndConditions>>> = load(service.getUnacceptedDocuments())

    /** Whether the server holds documents that the user has not accepted yet. */
    fun hasUnacceptedDocuments(): Single<Boolean> = service.getUnacceptedDocuments().map { it.isNotEmpty() }

    fun acceptDocuments(ids: List<String>) {
        service.acceptDocuments(ids).subscribeOn(schedulerPool.io).subscribe({}, {})
    }

    /** Keeps the documents the signed-in user still has to accept; runs on the caller's thread. */
    fun insertUnacceptedDocuments(documents: List<TermsAndConditions>) = dao.insert(documents)

    private fun load(single: Single<List<TermsAndConditions>>): LiveData<Resource<List<TermsAndConditions>>> {
        val liveData = MutableLiveData<Resource<List<TermsAndConditions>>>(Resource.loading(null))
        single.subscribeOn(schedulerPool.io).subscribe(
            { liveData.postValue(Resource.success(it)) },
            { liveData.postValue(Resource.error(it.message ?: "", null)) }
        )
        return liveData
    }
}
