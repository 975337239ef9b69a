package io.parking.core.data.termsconditions

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A legal document (terms of service, privacy policy) that the user accepts. */
@Entity
data class TermsAndConditions(
    @PrimaryKey val id: String,
    val url: String,
    val type: String,
    val version: String,
    val accepted: Int,
    val required: Int,
    val acceptedAt: Long?,
    val content: String?,
    val updatedAt: Long
)
