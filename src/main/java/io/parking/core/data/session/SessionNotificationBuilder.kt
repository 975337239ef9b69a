/*
 * Builds session notifications and their channels for the foreground service, the alarms and the
 * receiver. build makes a notification that opens the given activity on tap, is ongoing only when
 * sticky, and alerts only once per id. Below Android O there are no channels, so build attaches
 * the raw notification_sound resource itself when the channel id is the warning type.
 * createChannel covers O and later: each channel is high importance and public on the lock screen,
 * and only the warning channel gets the sound, with alarm usage.
 */
package io.parking.core.data.session

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import com.veldavik.mobile.R

object SessionNotificationBuilder {
    /**
     * Serves both as a channel id and, below O, as the marker build checks to choose the sound.
     */
    const val SESSION_PERSISTENCE_TYPE: String = "active_session_persistence"
    const val SESSION_WARNING_TYPE: String = "active_session_warning"

    fun build(context: Context,
              channelId: String,
              clazz: Class<*>,
              title: String,
              text: String,
              header: String,
              sticky: Boolean = false): Notification {
        val notificationIntent = Intent(context, clazz)
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification opening the same class
        // shares one PendingIntent.
        val pendingIntent = PendingIntent.getActivity(context,
                                                      0,
                                                      notificationIntent,
                                                      PendingIntent.FLAG_UPDATE_CURRENT)

        val builder = NotificationCompat.Builder(context, channelId)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_status_bar_icon)
                .setSubText(header)
                .setOngoing(sticky)
                .setOnlyAlertOnce(true)

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O && channelId == SESSION_WARNING_TYPE) {
            // getIdentifier returns 0 when the resource is missing, and the sound is then skipped.
            val soundId = context.resources.getIdentifier("notification_sound",
                                                          "raw",
                                                          context.packageName)
            if (soundId != 0) builder.setSound(Uri.parse("android.resource://${context.packageName}/$soundId"))
        }

        return builder.build()
    }

    @RequiresApi(Build.VERSION_CODES.O)
    fun createChannel(context: Context, id: String, name: String): String {
        val importance = NotificationManager.IMPORTANCE_HIGH

        val notificationChannel = NotificationChannel(id, name, importance).apply {
            lightColor = Color.BLUE
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Only warnings get sound, with alarm usage attributes; on O and later a channel's sound
        // is fixed once the channel is created.
        if (id == SESSION_WARNING_TYPE) {
            notificationChannel.apply {
                val audioAttributes = AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .build()
                val soundId = context.resources.getIdentifier("notification_sound",
                                                              "raw",
                                                              context.packageName)
                if (soundId != 0) setSound(Uri.parse("android.resource://${context.packageName}/$soundId"),
                                           audioAttributes)
            }
        }

        val notificationService = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        notificationService.createNotificationChannel(notificationChannel)
        return id
    }
}
