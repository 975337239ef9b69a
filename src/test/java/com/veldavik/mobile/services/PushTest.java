/*
 * Drives the app's GCM receiver with ordered broadcasts and checks what it posts. The helper
 * grants the send permission, builds a RECEIVE intent aimed at the app's package, and adds a
 * message_type only when one is given. It reads back the final result code through a last
 * receiver. The send-error and deleted-messages types each post one notification under the
 * receiver's shared id, while a plain message posts none. Every broadcast ends with RESULT_OK.
 */
package com.veldavik.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.veldavik.mobile.R;
import com.veldavik.mobile.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push: GCM's broadcasts reach the receiver registered in the manifest. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

  /** Sends a GCM broadcast as Play services would (ordered, to the app's package); returns its result code. */
  private int push(Application app, String messageType) {
    // Gives the application the permission associated with GCM delivery before the broadcast is
    // sent.
    shadowOf(app).grantPermissions("com.google.android.c2dm.permission.SEND");
    Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE")
        .addCategory(app.getPackageName()).setPackage(app.getPackageName())
        .putExtra("from", "sender-1").putExtra("message", "Zone 12 closes at 6 pm");
    // With no message_type, the broadcast is an ordinary message.
    if (messageType != null) intent.putExtra("message_type", messageType);
    // A one-element array lets the anonymous receiver write the code back out. It starts as
    // RESULT_CANCELED, so a broadcast whose result nothing changed reads as a failure.
    final int[] result = {Activity.RESULT_CANCELED};
    // The result receiver of an ordered broadcast runs after every other receiver, so
    // getResultCode there shows what the app's receiver left.
    app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent received) {
        result[0] = getResultCode();
      }
    }, null, Activity.RESULT_CANCELED, null, null);
    // Broadcast delivery is queued on the main looper, so idling runs both receivers before the
    // result is returned.
    shadowOf(Looper.getMainLooper()).idle();
    return result[0];
  }

  /** A send error is posted as notification 1 with the message's extras, opening the splash screen; the broadcast succeeds. */
  @Test
  public void sendErrorPostsNotification() {
    Application app = RuntimeEnvironment.getApplication();
    assertEquals(Activity.RESULT_OK, push(app, "send_error"));

    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    Notification notification = shadowOf(manager).getNotification(PNotificationReceiver.notificationId);
    assertEquals(app.getString(R.string.notification_title), shadowOf(notification).getContentTitle().toString());
    String text = shadowOf(notification).getContentText().toString();
    // The text embeds the extras Bundle's toString, which begins with "Bundle[" and includes the
    // message extra.
    assertTrue(text, text.startsWith("Send error: Bundle["));
    assertTrue(text, text.contains("Zone 12 closes at 6 pm"));
    assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
    // Masking keeps only the clear-top bit, so other flags on the intent do not affect the
    // comparison.
    assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, opens.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
  }

  /** Deleted messages are notified too; a plain message is only logged, with no notification. */
  @Test
  public void deletedNotifiesPlainMessageOnlyLogs() {
    Application app = RuntimeEnvironment.getApplication();
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    assertEquals(Activity.RESULT_OK, push(app, null));
    // A size of 0 means the plain message posted no notification at all.
    assertEquals(0, shadowOf(manager).size());

    assertEquals(Activity.RESULT_OK, push(app, "deleted_messages"));
    // The deleted-messages notification is read back under the same id as send errors.
    String text = shadowOf(shadowOf(manager).getNotification(PNotificationReceiver.notificationId))
        .getContentText().toString();
    assertTrue(text, text.startsWith("Deleted messages on server: Bundle["));
  }
}
