package io.parking.core.data.user

/** The user's answer to a zone's additional-info question ([id]). */
data class AdditionalInfoResponseItem(val id: Long, val response: String)
