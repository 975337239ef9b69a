package io.parking.core.data.device

import io.reactivex.Completable
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

/** Registers this device (its Android id, under the app's id, with its push token if given) with the signed-in account. */
interface DeviceService {
    @FormUrlEncoded
    @POST("devices")
    fun registerDevice(@Field("deviceId") deviceId: String, @Field("appId") appId: String, @Field("token") token: String? = null): Completable
}
