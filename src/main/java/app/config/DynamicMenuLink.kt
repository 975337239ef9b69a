/*
 * Pairs an optional name with an optional link; the JSON keys equal the property names.
 */
package app.config

data class DynamicMenuLink(
    val name: String? = null,
    val link: String? = null
)
