package home

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.parking.core.data.termsconditions.TermsAndConditions
import io.parking.core.data.termsconditions.TermsAndConditionsRepository
import io.parking.core.data.user.User
import io.parking.core.data.user.UserRepository
import io.reactivex.Single
import io.reactivex.disposables.Disposable
import javax.inject.Inject

/** MainActivity's state: the signed-in user and the terms check that runs on each resume. */
class MainViewModel @Inject constructor(
    private val userRepository: UserRepository,
    private val termsRepository: TermsAndConditionsRepository,
    private val schedulerPool: SchedulerPool
) : ViewModel() {

    var disposable: Disposable? = null

    fun currentUser(): LiveData<User?> = userRepository.getUser()

    /**
     * True when the signed-in user has terms documents still to accept; false when there are
     * none, or when no one is signed in.
     */
    fun checkTermsAccepted(): Single<Boolean> = userRepository.authenticated()
        .flatMap { signedIn -> if (signedIn) termsRepository.hasUnacceptedDocuments() else Single.just(false) }
        .subscribeOn(schedulerPool.io)
        .observeOn(schedulerPool.mainThread)

    fun termsAndConditions(): LiveData<Resource<List<TermsAndConditions>>> = termsRepository.getUnacceptedDocuments()

    fun acceptTerms(ids: List<String>) = termsRepository.acceptDocuments(ids)
}
