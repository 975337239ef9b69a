/*
 * Start and stop both build the same broadcast PendingIntent (request code 0, same intent), so a
 * later start replaces the alarm that is pending and stop cancels it. Start keeps the earliest end
 * that is still in the future and sets a wake-up alarm ten minutes before it.
 */
package com.veldavik.mobile.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ParkerEntry;
import com.veldavik.mobile.util.SessionManager;

import java.util.ArrayList;
import java.util.Date;

/**
 * The parking reminder (ReminderReceiver's alarm), set for ten minutes before the first of the
 * parker's running parkings ends, or cancelled: other settings turn reminders on or off.
 */
public class ReminderScheduler {

	private static final long BEFORE_END = 10 * 60 * 1000L;

	public static void start(Context context) {
		long end = 0;
		ArrayList<ParkerEntry> entries = SessionManager.getParkerEntries();
		for (int i = 0; entries != null && i < entries.size(); i++) {
			Date entryEnd = DialogUtils.parseDate(entries.get(i).getEndTime());
			// Ends already past are skipped, and 0 means none has been found yet. With ends at
			// 10:40 and 10:25 and the time now 10:00, end becomes 10:25 and the alarm goes off at
			// 10:15.
			if (entryEnd != null && entryEnd.getTime() > System.currentTimeMillis()
					&& (end == 0 || entryEnd.getTime() < end))
				end = entryEnd.getTime();
		}
		// With no future end, no alarm is set and any earlier one is left as it is. An end less
		// than ten minutes away gives a trigger time that has already passed.
		if (end > 0)
			alarms(context).set(AlarmManager.RTC_WAKEUP, end - BEFORE_END, reminder(context));
	}

	public static void stop(Context context) {
		alarms(context).cancel(reminder(context));
	}

	private static AlarmManager alarms(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent reminder(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(context, ReminderReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
