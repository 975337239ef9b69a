/*
 * Compares nullable doubles: two nulls are equal, and compareTo treats NaN as equal to NaN.
 */
package util

object DoubleUtils {
    fun areDoublesEqual(a: Double?, b: Double?): Boolean {
        if (a == null) return b == null
        if (b == null) return false
        return a.compareTo(b) == 0
    }
}
