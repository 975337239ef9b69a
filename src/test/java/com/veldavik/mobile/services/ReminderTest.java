/*
 * Calls ReminderReceiver directly with an empty intent and inspects what it produces. It posts
 * notification 1 with the reminder title and expiry text, and attaches the beep sound only when
 * AppPrefs has reminder sound on. It also starts LockScreenAlert, which shows a dialog with the
 * same text and finishes when OK is pressed.
 */
package com.veldavik.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.veldavik.mobile.R;
import com.veldavik.mobile.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The parking-expiry reminder: the alarm's notification and the alert over the lock screen. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest {

  /** The alarm posts the reminder, with the beep when sound is on, and opens the alert, which OK closes. */
  @Test
  public void alarmNotifiesAndOpensTheAlert() {
    Application app = RuntimeEnvironment.getApplication();
    AppPrefs.setReminderSoundEnabled(app, true);
    // An empty intent is enough, so the receiver relies on no extras from the alarm.
    new ReminderReceiver().onReceive(app, new Intent());

    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // The reminder is posted under id 1.
    Notification notification = shadowOf(manager).getNotification(1);
    assertEquals(app.getString(R.string.reminder_title), shadowOf(notification).getContentTitle().toString());
    assertEquals(app.getString(R.string.notification_expires), shadowOf(notification).getContentText().toString());
    // The sound URI is checked only by its final segment, the raw resource id of the beep.
    assertTrue(String.valueOf(notification.sound).endsWith("/" + R.raw.beep));

    // The receiver starts the alert from the application context, so the intent is read from the
    // application shadow.
    Intent alert = shadowOf(app).getNextStartedActivity();
    assertEquals(LockScreenAlert.class.getName(), alert.getComponent().getClassName());
    // Building the activity with the captured intent runs it the way the system would start it.
    LockScreenAlert screen = Robolectric.buildActivity(LockScreenAlert.class, alert).setup().get();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(app.getString(R.string.notification_expires), shadowOf(dialog).getMessage().toString());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Lets the dismissal posted by the OK click run before checking that the activity is
    // finishing.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(screen.isFinishing());
  }

  /** With the reminder sound off the notification is silent. */
  @Test
  public void soundOffIsSilent() {
    Application app = RuntimeEnvironment.getApplication();
    AppPrefs.setReminderSoundEnabled(app, false);
    new ReminderReceiver().onReceive(app, new Intent());

    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // With sound off, the notification carries no sound URI at all.
    assertNull(shadowOf(manager).getNotification(1).sound);
  }
}
