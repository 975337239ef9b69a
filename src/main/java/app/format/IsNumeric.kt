package app.format

/**
 * Stop-gap copy of DisplayFormatKt.kt's String.isNumeric while that file is not yet in the build
 * (it needs AppPreferences, RoundingMode and threetenbp). Delete this file when DisplayFormatKt.kt
 * comes in: the compiler then reports the two as conflicting overloads.
 */
fun String.isNumeric(): Boolean = "-?\\d+(\\.\\d+)?".toRegex().matches(this)
