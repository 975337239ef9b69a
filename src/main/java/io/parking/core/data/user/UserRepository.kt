package io.parking.core.data.user

import androidx.lifecycle.LiveData
import io.parking.core.data.SchedulerPool
import io.parking.core.data.auth.TokenRepository
import io.reactivex.Single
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

    fun authenticated(): Single<Boolean> = Single.fromCallable { tokenRepository.authenticated() }
}
