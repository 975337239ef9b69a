package com.veldavik.mobile;

import static com.veldavik.mobile.OlderAppRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import backend.Backend;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The older app's other settings and log report screens (K7) on the backend stand-in, for the
 * signed-in parker.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherSettingsLogReportTest {
  private Backend backend;
  private Application app;

  @Before
  public void signIn() throws Exception {
    backend = Backend.start();
    app = RuntimeEnvironment.getApplication();
    AppPrefs.setBaseUrl(app, backend.url());
    AppPrefs.setSessionToken(app, OlderAppRun.signIn(backend.url(), "5551234567", "1234"));
    AppPrefs.setRegion(app, "US");
    AppPrefs.setOperatorSettingsJson(app,
        ApiClient.getOperatorSettings(ApiClient.WS_GETOPERATORSETTINGS).json.getJSONObject("data").toString());
    AppPrefs.setVerificationContact(app, "5551234567");
    AppPrefs.setParkerId(app, "77");
  }

  @After
  public void stopBackend() {
    backend.stop();
  }

  /** Help's bug button opens the report screen; what the parker types goes to the server with who sent it and the device, and the screen closes. */
  @Test
  public void logReportIsSentFromHelp() throws Exception {
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    help.findViewById(R.id.bug_button).performClick();
    Intent opened = shadowOf(help).getNextStartedActivity();
    assertEquals(SendLogReportActivity.class.getName(), opened.getComponent().getClassName());

    SendLogReportActivity report = Robolectric.buildActivity(SendLogReportActivity.class, opened).setup().get();
    ((EditText) report.findViewById(R.id.commentsText)).setText("The map froze");
    report.findViewById(R.id.send_report_btn).performClick();

    idleUntil(report::isFinishing);
    assertEquals(app.getString(R.string.sm_bug_report_sent), ShadowToast.getTextOfLatestToast());
    JSONArray reports = get("logreports").getJSONArray("data");
    assertEquals(1, reports.length());
    JSONObject sent = reports.getJSONObject(0);
    assertEquals("5551234567", sent.getString("username"));
    assertEquals("mobilepayandroid", sent.getString("app"));
    assertEquals("77", sent.getString("userid"));
    assertTrue(sent.getString("report").startsWith("The map froze\n\n Phone Details: \n\nManufacturer: "));
  }

  /** A report the server can't be reached for shows the error and keeps the screen open. */
  @Test
  public void unsentReportShowsError() throws Exception {
    AppPrefs.setBaseUrl(app, "http://127.0.0.1:1/");
    SendLogReportActivity report = Robolectric.buildActivity(SendLogReportActivity.class).setup().get();
    report.findViewById(R.id.send_report_btn).performClick();

    String error = app.getString(R.string.generic_error);
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    assertFalse(report.sendDialog.isShowing());
    assertFalse(report.isFinishing());
  }

  private JSONObject get(String path) throws Exception {
    try (InputStream in = new URL(backend.url() + path).openStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
