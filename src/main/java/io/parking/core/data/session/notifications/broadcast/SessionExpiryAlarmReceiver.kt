package io.parking.core.data.session.notifications.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.format.SessionNotificationManager
import app.format.formatTimeOrDate
import io.parking.core.R
import org.threeten.bp.ZoneId

/**
 * The session's expiry alarm (SessionNotificationManager.scheduleExpiry): the ongoing notification
 * goes, and the user is told on the expired channel that the session in the zone has ended.
 */
class SessionExpiryAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val notification = readNotification(intent) ?: return
        SessionNotificationManager.cancelOngoingNotification(context)
        val ended = formatTimeOrDate(notification.sessionEndTime, context, ZoneId.of(notification.timeZone))
        postSessionNotification(
            context,
            notification,
            SessionNotificationManager.getExpiredChannelId().toString(),
            SessionNotificationManager.getExpiredChannelName(),
            context.getString(R.string.session_notification_title_expired, ended),
            context.getString(R.string.session_notification_subtext_expired)
        )
    }
}
