/*
 * Forwards SMS codes retrieved by the Play Services SMS Retriever to listeners inside the app.
 * Each SMS_RETRIEVED_ACTION broadcast with a SUCCESS status has its message text re-sent through
 * LocalBroadcastManager under ACTION_LISTEN_FOR_SMS. Any other status is dropped without a local
 * broadcast.
 */
package io.parking.core.ui.scenes.login.multifactor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.google.android.gms.auth.api.phone.SmsRetriever
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status

class SmsCodeBroadcastReceiver : BroadcastReceiver() {

    /**
     * Local listeners must filter on ACTION_LISTEN_FOR_SMS and read the text from
     * EXTRA_SMS_MESSAGE.
     */
    companion object {
        const val ACTION_LISTEN_FOR_SMS = "INTENT_ACTION_SMS_AUTOFILL"
        const val EXTRA_SMS_MESSAGE = "INTENT_EXTRA_SMS_MESSAGE"
    }

    override fun onReceive(context: Context?, intent: Intent) {
        // Broadcasts for other actions, or with no context to reach LocalBroadcastManager, are
        // ignored.
        if (context == null || intent.action != SmsRetriever.SMS_RETRIEVED_ACTION) return

        val extras = intent.extras ?: return
        val status = extras[SmsRetriever.EXTRA_STATUS] as Status

        if (status.statusCode == CommonStatusCodes.SUCCESS) {
            val message = extras[SmsRetriever.EXTRA_SMS_MESSAGE] as String
            // Forward the retrieved SMS inside the app so the code can be filled in
            Intent().apply {
                action = ACTION_LISTEN_FOR_SMS
                putExtra(EXTRA_SMS_MESSAGE, message)
            }.also { LocalBroadcastManager.getInstance(context).sendBroadcast(it) }
        }
    }
}
