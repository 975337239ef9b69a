package common

/** The one value of a placeholder property, for data classes that carry nothing else. */
object UnitValue
