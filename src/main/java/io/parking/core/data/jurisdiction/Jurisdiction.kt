package io.parking.core.data.jurisdiction

/** A country (or state) that phone numbers and plates belong to: its ISO code and name. */
data class Jurisdiction(val code: String, val name: String)
