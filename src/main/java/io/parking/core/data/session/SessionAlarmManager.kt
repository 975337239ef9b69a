/*
 * Schedules two exact wake-up alarms per session, a warning before the end and a notice at the
 * end, each sending a broadcast to SessionNotificationReceiver with channel, title, text and
 * header as extras. updateSessionAlarms builds both intents, cancels any matching pending alarm,
 * then sets both again, using setExactAndAllowWhileIdle from Android M and setExact below. The
 * warning lead time comes from warningThreshold, set by the notification service on each countdown
 * tick, and is 10 minutes until the first call. As a singleton object, it shares that threshold
 * with every session in the process.
 */
package io.parking.core.data.session

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import com.veldavik.mobile.R
import io.parking.core.ui.formatting.DateTimeFormatter
import io.parking.core.utils.Clock
import java.util.Locale

object SessionAlarmManager {
    /**
     * In minutes; null until setThreshold is first called.
     */
    private var warningThreshold: Long? = null
    private const val defaultThreshold: Long = 10

    /**
     * Whole epoch seconds times 1000, so any fraction of a second in endTime is dropped.
     */
    private fun getSessionExpirationInMillis(session: Session) = (session.endTime.toEpochSecond() * 1000)

    /**
     * Every extra here is required: the receiver posts nothing if one is missing.
     */
    private fun buildSessionExpirationWarningIntent(session: Session, context: Context, channelId: String): Intent =
            Intent(context, SessionNotificationReceiver::class.java).apply {
                putExtra(SessionNotificationReceiver.CHANNEL_ID_KEY, channelId)
                putExtra(SessionNotificationReceiver.TITLE_KEY,
                         context.getString(R.string.session_notification_title_warning,
                                           DateTimeFormatter.format(session.endTime, context)))
                putExtra(SessionNotificationReceiver.TEXT_KEY,
                         context.getString(R.string.session_notification_parked_in, session.zone.number))
                putExtra(SessionNotificationReceiver.HEADER_KEY,
                         context.getString(R.string.session_notification_subtext_warning).toUpperCase(Locale.getDefault()))
            }

    /**
     * Same extras as the warning intent, with the expired title and header strings.
     */
    private fun buildSessionExpiredIntent(session: Session, context: Context, channelId: String): Intent =
            Intent(context, SessionNotificationReceiver::class.java).apply {
                putExtra(SessionNotificationReceiver.CHANNEL_ID_KEY, channelId)
                putExtra(SessionNotificationReceiver.TITLE_KEY,
                         context.getString(R.string.session_notification_title_expired,
                                           DateTimeFormatter.format(session.endTime, context)))
                putExtra(SessionNotificationReceiver.TEXT_KEY,
                         context.getString(R.string.session_notification_parked_in, session.zone.number))
                putExtra(SessionNotificationReceiver.HEADER_KEY,
                         context.getString(R.string.session_notification_subtext_expired).toUpperCase(Locale.getDefault()))
            }

    /**
     * Example: end at epoch second 3,600 gives 3,600,000 ms; the default 10 minutes is 600,000 ms,
     * so the warning is due at 3,000,000. If Clock.millis() is already 3,100,000, past that point,
     * the result is 3,130,000, so a session started late still gets a warning 30 seconds later.
     */
    private fun getWarningTimeInMillis(session: Session): Long {
        val warningThresholdInMillis = session.endTime.toEpochSecond() * 1000 -
                                       ((warningThreshold ?: defaultThreshold) * 60 * 1000)
        val currentTimeMillis = Clock.millis()
        return if (currentTimeMillis >= warningThresholdInMillis) currentTimeMillis + (30 * 1000)
        else warningThresholdInMillis
    }

    fun setThreshold(threshold: Long) { warningThreshold = threshold }

    /**
     * A null context does nothing. Calling again for the same session replaces its alarms, because
     * both request codes come from the session id.
     */
    fun updateSessionAlarms(session: Session, context: Context?) {
        if (context != null) {
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // Below O the warning type constant is passed as the channel id;
            // SessionNotificationBuilder checks for it to attach the sound itself.
            val warningChannelId = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                SessionNotificationBuilder.createChannel(context,
                                                         SessionNotificationBuilder.SESSION_WARNING_TYPE,
                                                         "Active session warnings")
            }
            else SessionNotificationBuilder.SESSION_WARNING_TYPE

            val warningIntent = buildSessionExpirationWarningIntent(session, context, warningChannelId)
            // Intents that differ only in extras match the same PendingIntent, so
            // FLAG_UPDATE_CURRENT refreshes the extras of the one already held for this request
            // code.
            val warningPendingIntent = PendingIntent.getBroadcast(context,
                                                                  session.id.toInt(),
                                                                  warningIntent,
                                                                  PendingIntent.FLAG_UPDATE_CURRENT)
            // Removes any warning alarm set by an earlier call for this session before it is set
            // again.
            alarmManager.cancel(warningPendingIntent)

            // The negated id keeps the expired alarm apart from the warning alarm
            val expiredIntent = buildSessionExpiredIntent(session, context, warningChannelId)
            val expiredPendingIntent = PendingIntent.getBroadcast(context,
                                                                  session.id.toInt() * -1,
                                                                  expiredIntent,
                                                                  PendingIntent.FLAG_UPDATE_CURRENT)
            alarmManager.cancel(expiredPendingIntent)

            // From Android M the idle-allowed variant lets both alarms fire while the device is in
            // Doze.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // A time already in the past makes AlarmManager deliver the alarm right away.
                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        getWarningTimeInMillis(session),
                        warningPendingIntent
                )

                alarmManager.setExactAndAllowWhileIdle(
                        AlarmManager.RTC_WAKEUP,
                        getSessionExpirationInMillis(session),
                        expiredPendingIntent
                )
            }
            else {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                                      getWarningTimeInMillis(session),
                                      warningPendingIntent)
                alarmManager.setExact(AlarmManager.RTC_WAKEUP,
                                      getSessionExpirationInMillis(session),
                                      expiredPendingIntent)
            }
        }
    }
}
