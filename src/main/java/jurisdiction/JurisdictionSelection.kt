package jurisdiction

/**
 * A plate's jurisdiction as the user picked it: its name, the subdivision's short code ("CA" for
 * California; null or empty for a whole country) and the country's code. Shown by its name.
 */
data class JurisdictionSelection(
    val name: String,
    val stateCode: String?,
    val countryCode: String?
) {
    override fun toString(): String = name
}
