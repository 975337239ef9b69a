/*
 * Turns a scheduled session alarm into a notification for the user. AlarmReceiver reads the
 * SessionNotification with readNotification and formats the session's end in the zone's time zone.
 * It then hands the warning text to postSessionNotification, which SessionExpiryAlarmReceiver also
 * calls for the expiry. postSessionNotification makes sure the channel exists, then posts under an
 * id derived from the session id.
 */
package io.parking.core.data.session.notifications.broadcast

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import app.format.SessionNotificationManager
import app.format.formatTimeOrDate
import com.google.gson.GsonBuilder
import io.parking.core.R
import io.parking.core.data.session.notifications.SessionNotification
import io.parking.core.ui.activities.main.MainActivity
import org.threeten.bp.ZoneId

/**
 * The session's warning alarm (SessionNotificationManager.scheduleWarning): tells the user, on the
 * warning channel, that the session in the zone ends soon. The intent's "CONFIGURATION" extra is
 * the SessionNotification as JSON.
 */
class AlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // An intent without the extra posts nothing.
        val notification = readNotification(intent) ?: return
        // timeZone must be an id that ZoneId.of accepts; otherwise it throws before anything is
        // posted.
        val ends = formatTimeOrDate(notification.sessionEndTime, context, ZoneId.of(notification.timeZone))
        postSessionNotification(
            context,
            notification,
            SessionNotificationManager.getWarningChannelId().toString(),
            SessionNotificationManager.getWarningChannelName(),
            context.getString(R.string.session_notification_title_warning, ends),
            context.getString(R.string.session_notification_subtext_warning)
        )
    }
}

internal fun readNotification(intent: Intent): SessionNotification? =
    intent.getStringExtra("CONFIGURATION")?.let {
        // A Gson with default settings; sessionEndTime is read through the OffsetDateTimeAdapter
        // named on that field.
        GsonBuilder().create().fromJson(it, SessionNotification::class.java)
    }

/** One notification a session and channel: the expiry takes the place of the session's warning. */
internal fun postSessionNotification(
    context: Context,
    notification: SessionNotification,
    channelId: String,
    channelName: String,
    title: String,
    header: String
) {
    // Channels exist only from API 26. Creating a channel whose id already exists leaves its
    // importance unchanged, so each alarm can call this again.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH)
        )
    }
    // Request code 0 with FLAG_UPDATE_CURRENT shares one PendingIntent across sessions; Android 12
    // and later require FLAG_IMMUTABLE.
    val pendingIntent = PendingIntent.getActivity(
        context, 0, Intent(context, MainActivity::class.java),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )
    val built = NotificationCompat.Builder(context, channelId)
        .setContentIntent(pendingIntent)
        .setContentTitle(title)
        .setContentText(context.getString(R.string.active_session_notification_text, notification.zoneNumber))
        .setSubText(header)
        .setSmallIcon(R.drawable.ic_active_session_notification)
        .setAutoCancel(true)
        .build()
    // Long.hashCode folds the id into an Int (id 42 gives 42). Both alarms of a session get the
    // same value, so the expiry replaces the warning.
    NotificationManagerCompat.from(context).notify(notification.id.hashCode(), built)
}
