/*
 * A billing entry pairing a type label with a floating-point amount.
 */
package io.parking.core.data.lineitem

data class LineItem(
    val type: String,
    val amount: Float,
)
