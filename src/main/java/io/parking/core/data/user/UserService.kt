package io.parking.core.data.user

import io.reactivex.Single
import retrofit2.http.GET

interface UserService {
    @GET("users/me")
    fun getUser(): Single<User>
}
