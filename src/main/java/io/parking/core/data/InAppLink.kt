package io.parking.core.data

/**
 * One group of in-app links from remote config, shown under its header.
 */
data class InAppLink(
    val header: String = "",
    val links: List<Link> = emptyList()
)
