/*
 * Broadcast receiver that posts a reminder notification and then launches LockScreenAlert. Title
 * and text come from Strings; the notification has maximum priority, a repeating vibration
 * pattern, and a bundled beep sound when reminder sound is enabled in AppPrefs. Tapping it opens
 * the splash screen, and the alert activity shows the same text as a dialog.
 */
package com.veldavik.mobile.services;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import androidx.core.app.NotificationCompat;

import com.veldavik.mobile.R;
import com.veldavik.mobile.SplashActivity;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.i18n.Strings;

public class ReminderReceiver extends BroadcastReceiver {

	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("ReminderReceiver", "broadcast received!!");
		
		// A fixed id of 1 means each reminder replaces the last one.
		notifyReminder(context, 1);
	}

	private void notifyReminder(Context context, int notificationId) {
		Strings.init(context);
		String title = Strings.get(R.string.reminder_title);
		String message = Strings.get(R.string.notification_expires);
		
		showNotification(context, notificationId, title, message);
	}

	private void showNotification(final Context context,
			int notificationId, String title, String message) {
		
		Intent notificationIntent = new Intent(context, SplashActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		Intent lockScreenAlert = new Intent();
		// Targets LockScreenAlert by class name inside the package named by the app_package string
		// resource.
		lockScreenAlert.setClassName(context.getString(R.string.app_package), "com.veldavik.mobile.services.LockScreenAlert");
		
		// NEW_TASK is required because a receiver context is not an activity; CLEAR_TOP and
		// SINGLE_TOP reuse an alert that is already on top.
		lockScreenAlert.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				   | Intent.FLAG_ACTIVITY_CLEAR_TOP
				   | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		PendingIntent.getActivity(context, 0, lockScreenAlert, PendingIntent.FLAG_UPDATE_CURRENT);
		RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
	
		// Pattern starts at once with no delay, then vibrates 300 ms and pauses 1000 ms, giving
		// five 300 ms pulses in total.
		long vibrate[] = {0,300,1000,300,1000,300,1000,300,1000};
		
        // Builds an android.resource URI from the package name and the raw resource id of the beep
        // sound.
        Uri alarmSound = Uri.parse("android.resource://" 
                + context.getApplicationContext().getPackageName() 
                + "/" + R.raw.beep);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(title)
		.setContentText(message)
		.setTicker(message)
		.setVibrate(vibrate).setPriority(Notification.PRIORITY_MAX);
		
		
		
		// Without this setting no sound is set on the builder.
		if (AppPrefs.isReminderSoundEnabled(context))
			builder.setSound(alarmSound);
		
		builder.setContentIntent(contentIntent);
		builder.setAutoCancel(true);
		
		NotificationManager notificationManager =
				(NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(notificationId, builder.build());
		
		KeyguardManager km = (KeyguardManager) context.getSystemService(context.KEYGUARD_SERVICE);
		km.inKeyguardRestrictedInputMode();
		// Started after the notification is posted, so the notification exists even if the alert
		// screen is dismissed.
		context.startActivity(lockScreenAlert);
	}

	
}
