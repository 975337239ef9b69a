/*
 * Holds the resource ids for one marketing popup. isLast marks the final entry of a list.
 */
package io.parking.core.data.marketing

data class MarketingInfo (
    val title: Int,
    val body: Int,
    val arguments: Int?,
    val icon: Int,
    val isLast: Boolean
)
