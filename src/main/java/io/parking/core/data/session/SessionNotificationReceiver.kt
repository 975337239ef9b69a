/*
 * Turns alarm broadcasts from SessionAlarmManager into notifications through
 * SessionNotificationBuilder, tapping through to MainActivity. The key constants are the contract
 * with the sender; if any of the four extras is missing, nothing is posted. Every notification
 * uses id 0, so a later warning or expiry notice replaces the one before it, even across sessions.
 */
package io.parking.core.data.session

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationManagerCompat
import io.parking.core.ui.activities.main.MainActivity

class SessionNotificationReceiver: BroadcastReceiver() {
    companion object {
        /**
         * The key text differs from the constant's name; sender and receiver both go through the
         * constant, so they stay matched.
         */
        const val CHANNEL_ID_KEY = "WARNING_ID"
        const val TITLE_KEY = "TITLE"
        const val TEXT_KEY = "TEXT"
        const val HEADER_KEY = "HEADER"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        val channelId = intent?.getStringExtra(CHANNEL_ID_KEY)
        val title = intent?.getStringExtra(TITLE_KEY)
        val text = intent?.getStringExtra(TEXT_KEY)
        val header = intent?.getStringExtra(HEADER_KEY)

        // All four extras are required; an incomplete intent is dropped silently.
        if (channelId != null && title != null && text != null && header != null) {
            // The !! assumes the context is non-null whenever the extras are present.
            val notification = SessionNotificationBuilder.build(context!!,
                              channelId,
                                                                MainActivity::class.java,
                                                                title,
                                                                text,
                                                                header,
                                                                false)
            // The fixed id 0 means only one alarm notification from here is shown at a time.
            NotificationManagerCompat.from(context).notify(0, notification)
        }
    }
}
