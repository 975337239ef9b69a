package pickers

import f0.E5_2

import org.threeten.bp.LocalDate

/**
 * Selectable dates that allow only years from the current one on and moments after now.
 */
object FutureSelectableDates : E5_2 {
    override fun a(year: Int): Boolean {
        return year >= LocalDate.now().year
    }

    /**
     * Strictly after now, so an instant equal to the current millis is rejected.
     */
    override fun b(utcTimeMillis: Long): Boolean {
        return utcTimeMillis > System.currentTimeMillis()
    }
}
