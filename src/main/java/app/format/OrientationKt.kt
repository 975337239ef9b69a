/*
 * Reports whether the context's current configuration is landscape. Any other orientation value
 * yields false.
 */
package app.format

import android.content.Context
import android.content.res.Configuration

fun Context.isLandscape(): Boolean {
    return resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}
