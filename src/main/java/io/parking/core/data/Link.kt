package io.parking.core.data

/**
 * One in-app link: the title shown and the URL opened.
 */
data class Link(
    val title: String = "",
    val url: String = ""
)
