/*
 * Stand-in for the Mapbox Maps v11 expression DSL functions
 * (com.mapbox.maps.extension.style.expressions.dsl.generated, not served here).
 */
package com.mapbox.maps.extension.style.expressions.dsl.generated

import com.mapbox.maps.extension.style.expressions.generated.Expression

fun literal(value: String): Expression = Expression.literal(value)

fun literal(value: Long): Expression = Expression.literal(value)

fun literal(value: Double): Expression = Expression.literal(value)

fun get(key: String): Expression = Expression.get(key)
