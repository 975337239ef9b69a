/*
 * Runs GPSService in one-shot mode under Robolectric's location shadow. The service is created,
 * given a start command with keepRunning false, and fed one simulated GPS fix. The test checks
 * that the latitude lands in AppPrefs as a string, and that the service stops itself once two
 * seconds of main-looper time have passed.
 */
package com.veldavik.mobile.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.veldavik.mobile.util.AppPrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GPSServiceTest {

  /** One-shot: the GPS fix is stored and the service stops itself two seconds later. */
  @Test
  public void storesTheFixAndStops() {
    Application app = RuntimeEnvironment.getApplication();
    LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    GPSService service = Robolectric.buildService(GPSService.class).create().get();
    // keepRunning false selects one-shot mode. Flags 0 and start id 1 stand for a single ordinary
    // start.
    service.onStartCommand(new Intent(app, GPSService.class).putExtra("keepRunning", false), 0, 1);

    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(45.5);
    fix.setLongitude(-73.6);
    fix.setAccuracy(5);
    fix.setTime(System.currentTimeMillis());
    // Both the wall-clock time and the boot-relative time are set to now, so the fix carries a
    // current timestamp on both clocks.
    fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
    shadowOf(manager).simulateLocation(fix);
    // Delivers the location callbacks posted to the main looper before the stored value is read.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("45.5", AppPrefs.getLatitude(app));

    // Advances the looper's clock by two seconds, running the stop the service scheduled after the
    // fix.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(shadowOf(service).isStoppedBySelf());
  }
}
