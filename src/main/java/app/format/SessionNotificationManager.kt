/*
 * Schedules and cancels two alarms per parking session, a warning and an expiry, and posts or
 * removes the ongoing session notification. Each alarm is a broadcast PendingIntent that carries
 * the SessionNotification as JSON. The create helpers rebuild an equal intent from the
 * notification id, so scheduling and cancelling must be given the same id. All channel names and
 * ids derive from version, so changing it moves notifications onto new channels. The ongoing
 * notification is posted and cancelled under the fixed id 0x166.
 */
package app.format

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import androidx.core.app.AlarmManagerCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import extensions.DisposableExtensions
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.parking.core.data.session.notifications.SessionNotification
import io.parking.core.data.session.notifications.broadcast.AlarmReceiver
import io.parking.core.data.session.notifications.broadcast.SessionExpiryAlarmReceiver
import io.parking.core.ui.activities.main.MainActivity
import io.parking.core.utils.TimeProvider
import java.util.Locale
import org.threeten.bp.ZoneId
import io.parking.core.R

object SessionNotificationManager {
    /**
     * Serializes the SessionNotification into the CONFIGURATION extra of each alarm intent.
     */
    private val gson: Gson = GsonBuilder().create()

    /**
     * Used as the suffix of every channel name and as the offset of every channel id. With version
     * 1 the expired, persistence and warning ids are 101103, 202203 and 303304.
     */
    private var version = 1

    private fun createExpiryIntent(context: Context, notification: SessionNotification): PendingIntent {
        val intent = Intent(context.applicationContext, SessionExpiryAlarmReceiver::class.java)
        // The action includes the id, so intents for different sessions differ under PendingIntent
        // matching, which ignores extras. Their alarms therefore stay separate.
        intent.action = "SESSION_EXPIRY_${notification.id}"
        intent.putExtra("CONFIGURATION", gson.toJson(notification))

        // XOR with 0x1000000 flips one bit of the id hash, so the expiry request code differs from
        // the warning one for the same id. For example, hash 5 gives 16777221.
        val requestCode = notification.id.hashCode() xor 0x1000000
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent with the
        // new JSON. FLAG_IMMUTABLE exists only from API 23, hence the version check.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(context.applicationContext, requestCode, intent, flags)
    }

    private fun createWarningIntent(context: Context, notification: SessionNotification): PendingIntent {
        val intent = Intent(context.applicationContext, AlarmReceiver::class.java)
        intent.action = "SESSION_WARN_${notification.id}"
        intent.putExtra("CONFIGURATION", gson.toJson(notification))

        // This must give the same value when scheduling and when cancelling, or AlarmManager will
        // not match the alarm.
        val requestCode = notification.id.hashCode()
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getBroadcast(context.applicationContext, requestCode, intent, flags)
    }

    fun cancelWarning(context: Context?, notification: SessionNotification) {
        // With a null context the call silently does nothing.
        if (context == null) return
        // Rebuilding the intent yields the same PendingIntent token that was scheduled. cancel()
        // invalidates it, and alarmManager.cancel removes any alarm registered with it.
        val intent = createWarningIntent(context, notification)
        intent.cancel()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(intent)
    }

    fun cancelExpiry(context: Context?, notification: SessionNotification) {
        if (context == null) return
        // Same matching rule as cancelWarning, using the expiry action and the XORed request code.
        val intent = createExpiryIntent(context, notification)
        intent.cancel()
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(intent)
    }

    fun cancelOngoingNotification(context: Context) {
        val notificationManager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Must be the same id that showOngoingNotification posts with.
        notificationManager.cancel(0x166)
    }

    fun getExpiredChannelName(): String {
        return "Active session expired v${version}"
    }

    fun getPersistenceChannelName(): String {
        return "Active session persistence v${version}"
    }

    fun getExpiredChannelId(): Int {
        return 101102 + version
    }

    fun getPersistenceChannelId(): Int {
        return 202202 + version
    }

    fun getWarningChannelId(): Int {
        return 303303 + version
    }

    fun getWarningChannelName(): String {
        return "Active session warning v${version}"
    }

    fun scheduleWarning(context: Context?, notification: SessionNotification) {
        if (context == null) return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Below API 31 the warning is always set exactly. From API 31 it is set only when
        // canScheduleExactAlarms is true; otherwise no warning alarm is scheduled.
        if (Build.VERSION.SDK_INT < 31) {
            val intent = createWarningIntent(context, notification)
            AlarmManagerCompat.setExactAndAllowWhileIdle(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                notification.warningTimeInMillis,
                intent
            )
        } else if (alarmManager.canScheduleExactAlarms()) {
            val intent = createWarningIntent(context, notification)
            AlarmManagerCompat.setExactAndAllowWhileIdle(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                notification.warningTimeInMillis,
                intent
            )
        }
    }

    fun scheduleExpiry(context: Context?, notification: SessionNotification) {
        if (context == null) return
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // toEpochSecond gives seconds, and RTC alarms take milliseconds, so 1000 s becomes
        // 1,000,000 ms.
        val timeInMillis: Long = notification.sessionEndTime.toEpochSecond() * 1000
        val intent = createExpiryIntent(context, notification)
        // Unlike the warning, the expiry is never dropped. Without exact-alarm permission on API
        // 31 and up it falls back to an inexact alarm, which may fire late.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !alarmManager.canScheduleExactAlarms()) {
            AlarmManagerCompat.setAndAllowWhileIdle(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                timeInMillis,
                intent
            )
        } else {
            AlarmManagerCompat.setExactAndAllowWhileIdle(
                alarmManager,
                AlarmManager.RTC_WAKEUP,
                timeInMillis,
                intent
            )
        }
    }

    fun showOngoingNotification(context: Context, notification: SessionNotification) {
        // Channels exist only from API 26. The channel is created on every call; for an existing
        // id the system keeps the channel and does not change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channelId: String
            val channelName: String
            val notificationManager =
                context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            channelId = getPersistenceChannelId().toString()
            channelName = getPersistenceChannelName()
            // Low importance posts without sound.
            val importance: Int = NotificationManager.IMPORTANCE_LOW
            val notificationChannel =
                NotificationChannel(channelId, channelName, importance)
            notificationChannel.lightColor = Color.BLUE
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            notificationManager.createNotificationChannel(notificationChannel)
        }
        val pendingFlags = if (Build.VERSION.SDK_INT >= 23) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        // Request code 0 with a plain MainActivity intent, so a tap opens the main screen.
        val pendingIntent = PendingIntent.getActivity(
            context, 0,
            Intent(context, MainActivity::class.java), pendingFlags
        )

        val text: String = context.getString(R.string.active_session_notification_view_parking)
        // The uppercased view-parking text becomes the subtext, and the zone number fills the
        // title.
        val title = text.uppercase(Locale.getDefault())
        val content: String = context.getString(R.string.active_session_notification_text, notification.zoneNumber)

        // Holds the session end in epoch milliseconds, the form setWhen expects. With the
        // chronometer counting down, the notification shows the time left until then.
        val secondsLeft: Long = notification.sessionEndTime.toEpochSecond() * 1000

        // Body text is the day label from formatDay for now against the end time, followed by the
        // end time formatted in the session's own zone. ZoneId.of throws if timeZone is not a
        // valid zone id.
        val expiredText = "${DisposableExtensions.formatDay(TimeProvider.now(), context, notification.sessionEndTime)} ${
            formatTimeOrDate(
                notification.sessionEndTime,
                context,
                ZoneId.of(notification.timeZone)
            )
        }"
        // Uses the persistence channel created above. Ongoing keeps the user from swiping it away,
        // and only-alert-once keeps later reposts under 0x166 silent.
        val builder = NotificationCompat.Builder(context, getPersistenceChannelId().toString())
            .setContentIntent(pendingIntent)
            .setContentText(expiredText)
            .setContentTitle(content)
            .setOngoing(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText(expiredText))
            .setOnlyAlertOnce(true)
            .setColor(Color.WHITE)
            .setSmallIcon(R.drawable.ic_active_session_notification)
            .setSubText(title)
            .setWhen(secondsLeft)
            .setUsesChronometer(true)

        // Countdown mode exists only from API 24; older releases show the chronometer counting up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setChronometerCountDown(true)
        }
        // From API 33 posting needs POST_NOTIFICATIONS. Without it the method returns with the
        // channel created but nothing posted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val notificationManagerCompat = NotificationManagerCompat.from(context)
        // Posting again with this id replaces the previous notification rather than adding a
        // second one.
        notificationManagerCompat.notify(0x166, builder.build())
    }
}
