package extensions

import android.content.Context
import android.os.Bundle
import android.view.View
import app.format.formatTimeOrDate
import databinding.ViewHistoryDetailBinding
import io.parking.core.R
import io.parking.core.data.lineitem.LineItem
import io.parking.core.data.session.Session
import io.parking.core.data.session.opensession.OpenSessionDetails
import org.threeten.bp.ZoneId

/**
 * The header of an ended session: its zone, address, start and day, in the zone's time zone. A
 * session opened as an open one keeps its update line; the others have none.
 */
@Suppress("UNUSED_PARAMETER")
fun ViewHistoryDetailBinding.HistoryItem.bindSession(
    session: Session,
    countryCode: String,
    languageCode: String,
    locationType: String,
    selectable: Boolean,
    onClick: (() -> Unit)?,
    isOpenSession: Boolean
) {
    val context = root.context
    val zoneId = session.zone.timeZone?.let { ZoneId.of(it) } ?: ZoneId.systemDefault()
    locationName.text = session.zone.name
    locationAddress.text = session.zone.location.address ?: ""
    start.text = formatTimeOrDate(session.startTime, context, zoneId)
    date.text = session.startTime.atZoneSameInstant(zoneId).dayOfMonth.toString()
    locationZone.text = context.getString(R.string.space_number_and_zone, locationType, session.zone.number)
    if (!isOpenSession) updatedAt.visibility = View.GONE
}

/** The open session's place, as its zone is named. */
@Suppress("UNUSED_PARAMETER")
fun OpenSessionDetails.locationTitle(countryCode: String, languageCode: String): String = zone.name

fun OpenSessionDetails.zoneAddress(context: Context): String = zone.location.address ?: ""

/** A fee line's name: the parking fee, convenience fee or tax, else its type as the server gives it. */
fun LineItem.displayName(context: Context): String = when (type) {
    "parking_fee" -> context.getString(R.string.fee_parking)
    "convenience_fee" -> context.getString(R.string.fee_convenience)
    "tax" -> context.getString(R.string.fee_tax)
    else -> type
}

/** A title and the bundle's keys with their values, for a log line. */
fun formatDetails(title: String, details: Bundle): String =
    "$title: " + details.keySet().joinToString { "$it=${details.get(it)}" }
