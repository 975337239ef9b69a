/*
 * Checks under Robolectric that the analytics broadcast receiver logs an event only when the
 * intent carries both an event name and a bundle. One receiver gets two intents, the first with a
 * name and a bundle and the second with a name alone. Afterwards the log under the
 * "FirebaseAnalytics" tag should hold exactly one "event " line, and that line names the event and
 * shows the bundle's zone entry.
 */
package io.parking.core.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FirebaseAnalyticBroadcastReceiverTest {
    @Test
    public void logsTheEventOnlyWithNameAndBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("zone", "1234");
        FirebaseAnalyticBroadcastReceiver receiver = new FirebaseAnalyticBroadcastReceiver();
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent()
                .putExtra(FirebaseAnalyticBroadcastReceiver.KEY_EVENT_NAME, "session_started")
                .putExtra(FirebaseAnalyticBroadcastReceiver.KEY_BUNDLE, bundle));
        // No KEY_BUNDLE here, so this call must add no "event " line; the count of 1 below depends
        // on it.
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent()
                .putExtra(FirebaseAnalyticBroadcastReceiver.KEY_EVENT_NAME, "no_bundle"));

        long events = ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .filter(log -> log.msg.startsWith("event ")).count();
        assertEquals(1, events);
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("session_started") && log.msg.contains("zone=1234")));
    }
}
