/*
 * Stand-in for Mapbox Maps v11 style expressions (com.mapbox.maps.extension.style.expressions,
 * not served here): an expression is an operator and its arguments; the stand-in evaluates the
 * operators the app's layer filters use (get, has, literal, all, gte, lt, to-number, concat)
 * against a feature's properties, as the renderer would when it draws or queries a layer.
 */
package com.mapbox.maps.extension.style.expressions.generated

import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.mapbox.geojson.Feature

class Expression(val operator: String, val arguments: List<Any?>) {

    /** The expression's value for a feature: a String, Number, Boolean or null. */
    fun evaluate(feature: Feature): Any? = when (operator) {
        "literal" -> arguments[0]
        "get" -> feature.properties()?.get(eval(0, feature) as String)?.let { plain(it) }
        "has" -> feature.hasProperty(eval(0, feature) as String)
        "all" -> arguments.indices.all { eval(it, feature) == true }
        "to-number" -> (eval(0, feature) as? Number)?.toDouble() ?: eval(0, feature)?.toString()?.toDoubleOrNull() ?: 0.0
        ">=" -> compare(feature)?.let { it >= 0 } ?: false
        "<" -> compare(feature)?.let { it < 0 } ?: false
        "concat" -> arguments.indices.joinToString("") { eval(it, feature)?.toString() ?: "" }
        else -> null
    }

    private fun eval(index: Int, feature: Feature): Any? =
        (arguments[index] as? Expression)?.evaluate(feature) ?: arguments[index]

    private fun compare(feature: Feature): Int? {
        val a = (eval(0, feature) as? Number)?.toDouble() ?: return null
        val b = (eval(1, feature) as? Number)?.toDouble() ?: return null
        return a.compareTo(b)
    }

    private fun plain(element: JsonElement): Any? = (element as? JsonPrimitive)?.let {
        when {
            it.isNumber -> it.asDouble
            it.isBoolean -> it.asBoolean
            else -> it.asString
        }
    }

    companion object {
        @JvmStatic fun literal(value: Any?) = Expression("literal", listOf(value))
        @JvmStatic fun get(property: String) = Expression("get", listOf(property))
        @JvmStatic fun has(property: Expression) = Expression("has", listOf(property))
        @JvmStatic fun all(vararg expressions: Expression) = Expression("all", expressions.toList())
        @JvmStatic fun gte(left: Expression, right: Expression) = Expression(">=", listOf(left, right))
        @JvmStatic fun lt(left: Expression, right: Expression) = Expression("<", listOf(left, right))
        @JvmStatic fun toNumber(vararg expressions: Expression) = Expression("to-number", expressions.toList())
        @JvmStatic fun concat(vararg expressions: Expression) = Expression("concat", expressions.toList())
    }
}
