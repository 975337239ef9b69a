package io.parking.core.data.user

/** How the user signs in: with a phone number or with an email address. */
enum class UserType {
    PHONE,
    EMAIL
}

/** How the user signs in, as the server gives it; null when it isn't known. */
fun User.getUserType(): UserType? = type
