package io.parking.core.data.user

import com.google.gson.annotations.SerializedName

/** How the account signs in: by phone number or by email. */
enum class UserType {
    @SerializedName("phone") PHONE,
    @SerializedName("email") EMAIL
}

/** The account's sign-in type, as the server sends it; null when it sent none. */
val User.userType: UserType?
    get() = type
