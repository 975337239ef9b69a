package io.parking.core.data.user

/** A user recorded in the preferences, by id (the users who have seen the gated parking intro). */
data class UserIds(val id: Long? = null)
