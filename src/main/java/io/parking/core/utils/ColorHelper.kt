package io.parking.core.utils

import android.content.Context
import androidx.core.content.ContextCompat
import io.parking.core.R

/** The accent of a payment screen: the commercial zones' own, or the app's. */
object ColorHelper {
    fun getTint(context: Context, isCommercialZone: Boolean): Int =
        ContextCompat.getColor(context, if (isCommercialZone) R.color.grape else R.color.colorPrimary)
}
