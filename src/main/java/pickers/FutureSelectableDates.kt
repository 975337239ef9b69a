@file:OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)

package pickers

import androidx.compose.material3.SelectableDates

import org.threeten.bp.LocalDate

/**
 * Selectable dates that allow only years from the current one on and moments after now.
 */
object FutureSelectableDates : SelectableDates {
    override fun isSelectableYear(year: Int): Boolean {
        return year >= LocalDate.now().year
    }

    /**
     * Strictly after now, so an instant equal to the current millis is rejected.
     */
    override fun isSelectableDate(utcTimeMillis: Long): Boolean {
        return utcTimeMillis > System.currentTimeMillis()
    }
}
