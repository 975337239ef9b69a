package io.parking.core.data.user

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.asFlow
import io.parking.core.data.Either
import io.parking.core.data.Resource
import io.parking.core.data.api.ApiErrorResponse
import io.parking.core.data.api.ApiSuccessResponse
import io.parking.core.data.vehicle.Vehicle
import kotlinx.coroutines.flow.first
import io.parking.core.data.SchedulerPool
import io.parking.core.data.auth.PCIToken
import io.parking.core.data.payments.loadResource
import io.parking.core.data.payments.resourceOf
import io.parking.core.data.auth.TokenRepository
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import javax.inject.Inject
import javax.inject.Singleton

/** The signed-in user: kept in the database, refreshed from the server while a token is held. */
@Singleton
class UserRepository @Inject constructor(
    private val userService: UserService,
    private val userDao: UserDao,
    private val tokenRepository: TokenRepository,
    private val schedulerPool: SchedulerPool
) {
    fun getUser(): LiveData<User?> {
        if (tokenRepository.authenticated()) {
            userService.getUser()
                .subscribeOn(schedulerPool.io)
                .subscribe({ userDao.insert(it) }, {})
        }
        return userDao.load()
    }

    /** The signed-in user's id, once the user is known. */
    fun getUserIdLiveData(): LiveData<Long> = MediatorLiveData<Long>().apply {
        addSource(getUser()) { user -> user?.let { value = it.id } }
    }

    fun authenticated(): Single<Boolean> = Single.fromCallable { tokenRepository.authenticated() }

    /** The user from the server ([showLoader]: LOADING first); the database keeps the copy. */
    fun load(showLoader: Boolean = true): LiveData<Resource<User>> = loadResource(userService.load(), showLoader) { user ->
        user?.let { schedulerPool.io.scheduleDirect { userDao.insert(it) } }
    }

    /** The account's key for the PCI token service. */
    suspend fun getPCITokenAsync(): Resource<PCIToken> = resourceOf { userService.getPCIToken() }

    /** Unlinks the account's PayPal. */
    fun deletePayPal(): LiveData<Resource<User>> = loadResource(userService.deletePayPal()) { user ->
        user?.let { schedulerPool.io.scheduleDirect { userDao.insert(it) } }
    }

    /** Sends the changes; the server answers with the fields it took. */
    fun update(updates: UserService.UserUpdates): LiveData<Resource<UserService.UserUpdates>> =
        loadResource(userService.update(updates))

    fun updateForObriNix(payload: UserService.UpdateGatedToken): LiveData<Resource<Gated>> =
        loadResource(userService.updateForObriNix(payload))

    fun gatePass(): LiveData<Resource<GatedPass>> = loadResource(userService.gatePass())

    /** Sets the vehicles of the user's gated (licence-plate) entry; an error carries the HTTP code. */
    suspend fun updateForObriNixAsync(refresh: Boolean, vehicles: List<Vehicle>): Either<Gated> =
        when (val response = userService.updateForObriNix(UserService.UpdateGatedToken(refresh, vehicles.map { it.id })).asFlow().first()) {
            is ApiSuccessResponse -> Either.Success(response.body)
            is ApiErrorResponse -> Either.Error(Either.Failure(response.code, response.errorMessage))
            else -> Either.Error(Either.Failure(0, null))
        }

    /** The user from the server, kept in the database; an error carries the HTTP code (none when no answer came). */
    suspend fun loadAsync(): Resource<User> = withContext(Dispatchers.IO) {
        try {
            Resource.success(userService.getUser().blockingGet().also { userDao.insert(it) })
        } catch (e: Exception) {
            Resource.error(e.message ?: "", null, (e as? HttpException)?.code()?.let { Resource.Error(it) })
        }
    }

    /** Deletes the account on the server. */
    fun delete(): LiveData<Resource<User>> = loadResource(userService.delete())

    /** Ends the session on this device: the token and the stored user are dropped. */
    fun signOut() {
        tokenRepository.setToken(null)
        schedulerPool.io.scheduleDirect { userDao.clear() }
    }
}
