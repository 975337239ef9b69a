/*
 * Receives Google Cloud Messaging broadcasts and sorts them by message type. Send errors and
 * server-side deletions are shown as a notification whose text includes the intent extras, while
 * ordinary messages are only logged. Tapping the notification opens the splash screen.
 */
package com.veldavik.mobile.services;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.veldavik.mobile.R;
import com.veldavik.mobile.SplashActivity;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.i18n.Strings;

public class PNotificationReceiver extends BroadcastReceiver {

	/**
	 * Set at the start of onReceive and read by showNotification, so that method must only run
	 * after it is assigned.
	 */
	Context context;
	static final String logTag = "PNotifictaionReceiver";
	NotificationCompat.Builder builder;
	private NotificationManager notificationManager;
	/**
	 * Every notification uses this fixed id, so a new one replaces the previous one rather than
	 * stacking.
	 */
	public static final int notificationId = 1;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log(logTag, "received notification");
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);

		this.context = context;
		String messageType = gcm.getMessageType(intent);

		if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
				.equals(messageType)) {
			showNotification("Send error: " + intent.getExtras().toString());
		} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
				.equals(messageType)) {
			showNotification("Deleted messages on server: "
					+ intent.getExtras().toString());
		} else {
			// Regular message: only log its contents
			Bundle extras = intent.getExtras();
			Logger.log(logTag, "message = " + intent.getExtras().toString());
			Logger.log(logTag, "message = " + extras.getString("data"));
		}
		// Marks the ordered broadcast as handled successfully.
		setResultCode(Activity.RESULT_OK);

	}

	private void showNotification(String message) {
		Strings.init(context);
		builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(Strings.get(R.string.notification_title))
		.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		.setContentText(message);
	
		Intent notificationIntent = new Intent(context, SplashActivity.class);
		// Clears activities above an existing splash screen instead of stacking another copy.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		builder.setContentIntent(intent);
		// The notification is dismissed when tapped.
		builder.setAutoCancel(true);
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());
	}
	
}
