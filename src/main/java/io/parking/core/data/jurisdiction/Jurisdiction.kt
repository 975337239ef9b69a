package io.parking.core.data.jurisdiction

/** A country where plates are registered, with its subdivisions (code "US-CA", name "California"). */
data class Jurisdiction(
    val code: String = "",
    val name: String = "",
    val subdivisions: List<Subdivision> = emptyList()
) {
    data class Subdivision(val code: String = "", val name: String = "")
}
