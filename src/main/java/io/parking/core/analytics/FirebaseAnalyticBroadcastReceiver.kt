/*
 * Receives broadcasts that carry an event name and a Bundle under the companion keys, and forwards
 * them to Firebase Analytics.
 */
package io.parking.core.analytics

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.firebase.analytics.FirebaseAnalytics

class FirebaseAnalyticBroadcastReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        val eventName = intent?.getStringExtra(KEY_EVENT_NAME)
        val bundle = intent?.getBundleExtra(KEY_BUNDLE)
        // A broadcast that lacks the context, the name or the bundle is dropped without logging.
        if (context != null && eventName != null && bundle != null) {
            FirebaseAnalytics.getInstance(context).logEvent(eventName, bundle)
        }
    }

    companion object {
        const val KEY_EVENT_NAME = "KEY_EVENT_NAME"
        const val KEY_BUNDLE = "KEY_BUNDLE"
    }
}
