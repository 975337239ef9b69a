package app.extensions

import android.content.Context
import android.content.res.Resources
import androidx.annotation.ColorRes
import androidx.core.content.res.ResourcesCompat
import app.format.getCurrentLocale
import io.parking.core.data.zone.cpolocation.Connectors
import io.parking.core.data.zone.cpolocation.EvSes

/** A colour resource's value. */
fun resolveColor(resources: Resources, @ColorRes id: Int): Int = ResourcesCompat.getColor(resources, id, null)

/** A charger that can be used now. */
fun EvSes.Status.isAvailableStatus(): Boolean = this == EvSes.Status.AVAILABLE

/** A tariff's text in the device's language, or its first one. */
fun List<Connectors.TariffAltText>.formatTariffText(context: Context): String {
    val language = getCurrentLocale(context).language
    return (firstOrNull { it.language == language } ?: firstOrNull())?.text.orEmpty()
}

/** The connectors by power type, with how many of each: "2 × AC_2_PHASE, 1 × DC". */
fun formatConnectorsText(connectors: List<Connectors>, context: Context): String =
    connectors.groupingBy { it.powerType.orEmpty() }.eachCount().entries.joinToString { "${it.value} × ${it.key}" }
