/*
 * Receives push messages and token changes for the app. onCreate injects the settings provider and
 * device service first. onMessageReceived keeps only messages whose notification block has both a
 * title and a body, reads a type from the data payload, and passes all three to showNotification.
 * showNotification posts the triple to the shared NotificationObserverData stream, where screens
 * can react to it, and also shows a system notification. onNewToken overwrites the stored token
 * only when one exists, then registers the device with the new token on an IO thread.
 */
package io.parking.core.ui.scenes.pager.notifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.RemoteMessage
import events.NotificationObserverData
import extensions.DisposableExtensions
import injection.ServiceInjector
import io.parking.core.R
import io.parking.core.data.device.DeviceService
import io.parking.core.data.usersettings.UserSettingsProvider
import io.parking.core.ui.activities.main.MainActivity
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import logging.Logger

class FirebaseMessagingService : com.google.firebase.messaging.FirebaseMessagingService() {

    @Inject
    lateinit var settingsProvider: UserSettingsProvider

    @Inject
    lateinit var deviceService: DeviceService

    private fun showNotification(title: String, body: String, type: NotificationType?) {
        // postValue is used because this runs on the messaging service's background thread;
        // observers receive the value on the main thread.
        NotificationObserverData.data.postValue(Triple(title, body, type))
        val notificationManager =
            applicationContext.getSystemService(NOTIFICATION_SERVICE) as NotificationManager

        // From API 26 every notification needs a channel. Creating a channel whose ID already
        // exists leaves that channel as it is, so repeating the call for each message does no
        // harm.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "PUSH_NOTIFICATION_CHANNEL_ID",
                getString(R.string.channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationManager.createNotificationChannel(channel)
        }

        val notificationBuilder = NotificationCompat.Builder(
            this, "PUSH_NOTIFICATION_CHANNEL_ID"
        ).setSmallIcon(R.drawable.ic_stat_notification)

        notificationBuilder.setLargeIcon(DisposableExtensions.bitmapFromResource(
            resources,
            R.drawable.notification_icon
        ))

        // Tapping the notification opens MainActivity, and auto-cancel then removes it.
        // FLAG_IMMUTABLE is required for PendingIntents on API 31 and later.
        notificationBuilder.setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(this, 0, Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_IMMUTABLE))

        // Because the notification ID is fixed, each new message replaces the notification already
        // shown instead of stacking beside it.
        notificationManager.notify(12345, notificationBuilder.build())
    }

    override fun onCreate() {
        // Injection runs before super.onCreate so that the lateinit fields are set before any
        // callback can use them.
        ServiceInjector.inject(this)
        super.onCreate()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)
        message.notification?.let {
            val title = it.title
            val body = it.body
            if(title != null && body != null) {
                // The type is the first value in the data map, whatever its key. An empty map
                // gives null, which findByType maps to UNDEFINED.
                val type = message.data.values.firstOrNull()
                showNotification(title, body, NotificationType.findByType(type))
            }
        }
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // Only replace a token that has already been stored
        if(settingsProvider.firebaseMessagingToken.isNotEmpty()) {
            settingsProvider.firebaseMessagingToken = token
        }
        // The device's registration with the signed-in account carries the new token.
        deviceService.registerDevice(Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty(),
            "com.example.mobile", token)
            .subscribeOn(Schedulers.io())
            .subscribe({}, { error -> Logger.error(error, "FirebaseMessagingService", "Token registration failed") })
    }

    companion object
}
