/*
 * Wraps the Retrofit calls in load, which posts LOADING and then either a success or an error
 * carrying a database fallback and the HTTP code. Each server answer is written to the database in
 * doOnSuccess or doOnComplete on the io scheduler, before the result is posted. Once the server's
 * list arrives, getAll switches to observing the table. The Async variants block on the IO
 * dispatcher inside a coroutine instead of returning LiveData.
 */
package io.parking.core.data.vehicle

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import io.parking.core.data.Either
import io.parking.core.data.Resource
import io.parking.core.data.SchedulerPool
import io.parking.core.data.Status
import io.reactivex.Single
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import javax.inject.Inject
import javax.inject.Singleton

/**
 * The signed-in user's vehicles on the server. What the server last gave is kept in the database,
 * so a failed load still carries the vehicles known before.
 */
@Singleton
class VehicleRepository @Inject constructor(
    private val service: VehicleService,
    private val dao: VehicleDao,
    private val schedulerPool: SchedulerPool
) {
    /**
     * The server's list once it has answered, then the database's each time a save or delete
     * changes it, so a screen showing the list sees those changes.
     */
    fun getAll(): LiveData<Resource<List<Vehicle>>> {
        val result = MediatorLiveData<Resource<List<Vehicle>>>()
        // A successful fetch replaces the whole table (clear, then insert), so vehicles removed on
        // the server disappear here too. On an error, the stored rows come back as data.
        val server = load(service.getVehicles().doOnSuccess { dao.clear(); dao.insert(it) }) { dao.getAll() }
        result.addSource(server) { resource ->
            result.value = resource
            // Until a success arrives, LOADING and errors pass straight through. After a success,
            // the one-shot server source is dropped and the table is observed instead, so later
            // add, update and delete writes reach this LiveData.
            if (resource.status == Status.SUCCESS) {
                result.removeSource(server)
                result.addSource(dao.observeAll()) { result.value = Resource.success(it) }
            }
        }
        return result
    }

    /**
     * On an error, the data is the stored row for id, or null if that vehicle was never stored.
     */
    fun get(id: Long): LiveData<Resource<Vehicle>> =
        load(service.getVehicle(id).doOnSuccess { dao.insert(listOf(it)) }) { dao.get(id) }

    /**
     * Stores the vehicle as the server returns it; an error carries no cached data.
     */
    fun addNew(stateCode: String, licensePlateNumber: String, nickname: String?, expiresAt: String?): LiveData<Resource<Vehicle>> =
        load(service.addVehicle(VehicleService.VehicleBody(stateCode, licensePlateNumber, nickname, expiresAt))
            .doOnSuccess { dao.insert(listOf(it)) }) { null }

    fun update(id: Long, stateCode: String, licensePlateNumber: String, nickname: String?, expiresAt: String?): LiveData<Resource<Vehicle>> =
        load(service.updateVehicle(id, VehicleService.VehicleBody(stateCode, licensePlateNumber, nickname, expiresAt))
            .doOnSuccess { dao.insert(listOf(it)) }) { null }

    /**
     * toSingleDefault turns the Completable into a Single of Unit so it fits load. The row is
     * deleted only after the server completes the call.
     */
    fun delete(id: Long): LiveData<Resource<Unit>> =
        load(service.deleteVehicle(id).doOnComplete { dao.delete(id) }.toSingleDefault(Unit)) { null }

    suspend fun getByIdAsync(id: Long): Either<Vehicle> = withContext(Dispatchers.IO) {
        try {
            // blockingGet runs on the IO dispatcher here and throws when the call fails. The catch
            // turns that into a Failure with code 0 when there is no HTTP status.
            val vehicle = service.getVehicle(id).blockingGet()
            dao.insert(listOf(vehicle))
            Either.Success(vehicle)
        } catch (e: Throwable) {
            Either.Error(Either.Failure(errorCode(e) ?: 0, e.message))
        }
    }

    suspend fun getAllAsync(): Resource<List<Vehicle>> = withContext(Dispatchers.IO) {
        try {
            val vehicles = service.getVehicles().blockingGet()
            // Replaces the whole table as getAll does; on an error, the stored list is returned as
            // data.
            dao.clear()
            dao.insert(vehicles)
            Resource.success(vehicles)
        } catch (e: Throwable) {
            Resource.error(e.message ?: "", dao.getAll(), errorCode(e)?.let { Resource.Error(it) })
        }
    }

    /** Loading, then the server's answer; an error carries what [cached] reads from the database. */
    private fun <T> load(call: Single<T>, cached: () -> T?): LiveData<Resource<T>> {
        val liveData = MutableLiveData<Resource<T>>(Resource.loading(null))
        // Both callbacks run on io, hence postValue; cached() also runs there, which keeps its
        // database read off the main thread.
        call.subscribeOn(schedulerPool.io).subscribe(
            { liveData.postValue(Resource.success(it)) },
            { e -> liveData.postValue(Resource.error(e.message ?: "", cached(), errorCode(e)?.let { Resource.Error(it) })) }
        )
        return liveData
    }

    /**
     * Only an HTTP error carries a status (for example 404); network and parsing failures give
     * null.
     */
    private fun errorCode(e: Throwable): Int? = (e as? HttpException)?.code()
}
