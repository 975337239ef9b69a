package com.veldavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MobileAppTest {

  /** The manifest's application is MobileApp: it keeps its context and has set up crash reports. */
  @Test
  public void startsWithCrashReports() {
    assertTrue(RuntimeEnvironment.getApplication() instanceof MobileApp);
    assertEquals(RuntimeEnvironment.getApplication(), MobileApp.getAppContext());
    assertNotNull(ACRA.getErrorReporter());
    assertEquals("", ACRA.getConfig().formKey());
  }
}
