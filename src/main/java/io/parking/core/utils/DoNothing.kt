package io.parking.core.utils

/** Marks a branch that deliberately does nothing (e.g. a `when` case left as is). */
fun doNothing() = Unit
