package app.welvorio

import androidx.annotation.DrawableRes
import androidx.core.os.bundleOf
import androidx.core.text.HtmlCompat
import app.parking.viewmodel.CreateSessionController
import zoneinfo.SessionZoneController
import navigation.SessionNavigator
import banner.Banner
import io.parking.core.R
import io.parking.core.data.zone.Notification
import io.parking.core.data.zone.Zone
import ui.base.BaseFragment

/**
 * Shows all banners for a list of zone notifications.
 *
 * @receiver BaseFragment - the controller the banners are being shown on.
 * @param zone: Zone - the zone associated with the notification.
 * @param notifications: List<Notification> - the list of notifications that have banners shown
 * @param style: AlertStyle - the style of the banner to be shown. Defaults to DEFAULT
 * @param combineNotifications - If enabled, instead of showing N # of banners for N # of notification,
 *                               shows 1 banner with the notifications all combined by a <br> tag.
 * @param alertTimeoutSeconds - If set, how long the notification banner should be shown in total.
 *                              In seconds.
 * @param shouldLoadRequirements, lastContentUpdate, allowShowMoreOption, showCheckIn - how the zone
 *                              entry and EV screens ask for the banners; a banner has no
 *                              requirements, "show more" or check-in to offer, so none is read.
 *
 */
@Suppress("UNUSED_PARAMETER")
fun BaseFragment.showZoneNotifications(
    zone: Zone,
    locationPhrase: String,
    notifications: List<Notification>,
    style: CreateSessionController.AlertStyle = CreateSessionController.AlertStyle.DEFAULT,
    combineNotifications: Boolean = false,
    alertTimeoutSeconds: Long? = 4L,
    shouldLoadRequirements: Boolean = false,
    lastContentUpdate: Long? = null,
    allowShowMoreOption: Boolean = false,
    showCheckIn: Boolean = false
) {
    // All three styles share this background; only the icon and text colour differ between them.
    @DrawableRes val warningColor = R.drawable.red_rounded_5dp

    // Only display notification banners for notifications with messages.
    var notificationsWithMessages = notifications.filter { it.message.isNotEmpty() }

    // Combine all notification messages into one
    if (combineNotifications && notificationsWithMessages.size > 1) {
        // Messages are joined with "<br>" only between entries. For example, "A", "B" and "C"
        // become "A<br>B<br>C".
        var combinedText = ""
        notificationsWithMessages.forEach {
            combinedText += if (combinedText == "") {
                it.message
            } else {
                "<br>" + it.message
            }
        }
        // Only the first notification is kept. It is the same object the caller passed in, so the
        // caller's list also sees the combined message written below.
        notificationsWithMessages = notificationsWithMessages.slice(0..0)
        notificationsWithMessages[0].message = combinedText
    }

    // One banner is built per remaining notification. If no notification has a message,
    // showBanners receives no banners.
    val banners = notificationsWithMessages.map { notification ->
        when (style) {
            CreateSessionController.AlertStyle.DEFAULT -> {
                @DrawableRes val iconResourceId = R.drawable.yellow_circle
                // fromHtml turns "<br>" into line breaks and drops other tags, and toString
                // discards styling. The duration is in milliseconds, and a null timeout falls back
                // to 4 seconds (4 -> 4000).
                Banner(
                    HtmlCompat.fromHtml(
                        notification.message,
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    ).toString(),
                    warningColor,
                    2131100542, // text color resource
                    iconResourceId,
                    (alertTimeoutSeconds ?: 4) * 1000,
                    listener = { view ->
                        openSessionZone(zone, locationPhrase)
                        view.dismiss()
                    },
                    showCloseButton = R.color.zonesBodyText
                )
            }
            // This shares the red icon with ERROR and differs from it only in text colour.
            CreateSessionController.AlertStyle.WARNING -> {
                @DrawableRes val iconResourceId = R.drawable.circle_red
                Banner(
                    HtmlCompat.fromHtml(
                        notification.message,
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    ).toString(),
                    warningColor,
                    R.color.warningTextColor,
                    iconResourceId,
                    (alertTimeoutSeconds ?: 4) * 1000,
                    listener = { view ->
                        openSessionZone(zone, locationPhrase)
                        view.dismiss()
                    },
                    showCloseButton = R.color.zonesBodyText
                )
            }
            CreateSessionController.AlertStyle.ERROR -> {
                @DrawableRes val iconResourceId = R.drawable.circle_red
                Banner(
                    HtmlCompat.fromHtml(
                        notification.message,
                        HtmlCompat.FROM_HTML_MODE_LEGACY
                    ).toString(),
                    warningColor,
                    R.color.colorError,
                    iconResourceId,
                    (alertTimeoutSeconds ?: 4) * 1000,
                    listener = { view ->
                        openSessionZone(zone, locationPhrase)
                        view.dismiss()
                    },
                    showCloseButton = R.color.zonesBodyText
                )
            }
        }
    }
    showBanners(*banners.toTypedArray())
}

/**
 * A null zone does nothing: no event is logged and there is no navigation.
 */
fun BaseFragment.openSessionZone(
    zone: Zone?,
    locationPhrase: String
) {
    zone?.let {
        // The event is logged before the zone screen is pushed, so it is recorded even if
        // navigation fails.
        analytics().logEvent(
            "create_session_zone_info",
            bundleOf("zone_number" to it.number)
        )
        SessionNavigator.push(router, SessionZoneController.newInstance(it.id, locationPhrase))
    }
}
