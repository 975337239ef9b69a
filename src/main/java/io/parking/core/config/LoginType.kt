package io.parking.core.config

/** How a new user gets started: with a phone number or an email. */
enum class LoginType { PHONE, EMAIL }
