package com.veldavik.mobile;

import static com.veldavik.mobile.OlderAppRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The older app's other settings and log report screens on the backend stand-in, for the
 * signed-in parker.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherSettingsLogReportTest {
  /**
   * A new backend per test, so log reports and settings saved by one test are not seen by the
   * next.
   */
  private Backend backend;
  private Application app;

  @Before
  public void signIn() throws Exception {
    // The backend has to be running before anything else here, since the login and the operator
    // settings fetch below both go to it.
    backend = Backend.start();
    app = RuntimeEnvironment.getApplication();
    AppPrefs.setBaseUrl(app, backend.url());
    AppPrefs.setSessionToken(app, OlderAppRun.signIn(backend.url(), "5551234567", "1234"));
    AppPrefs.setRegion(app, "US");
    // Called only after the base URL and session token are stored, since the call itself is given
    // neither; only the response's data object is kept, as JSON text.
    AppPrefs.setOperatorSettingsJson(app,
        ApiClient.getOperatorSettings(ApiClient.WS_GETOPERATORSETTINGS).json.getJSONObject("data").toString());
    // The contact and parker id set here are what the log report test expects back as username and
    // userid.
    AppPrefs.setVerificationContact(app, "5551234567");
    AppPrefs.setParkerId(app, "77");
  }

  @After
  public void stopBackend() {
    // As an @After method it runs whether the test passed or failed.
    backend.stop();
  }

  /** Help's bug button opens the report screen; what the parker types goes to the server with who sent it and the device, and the screen closes. */
  @Test
  public void logReportIsSentFromHelp() throws Exception {
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    help.findViewById(R.id.bug_button).performClick();
    // The click only records the intent under Robolectric; the report screen is then built from
    // that same intent so any extras carry over.
    Intent opened = shadowOf(help).getNextStartedActivity();
    assertEquals(SendLogReportActivity.class.getName(), opened.getComponent().getClassName());

    SendLogReportActivity report = Robolectric.buildActivity(SendLogReportActivity.class, opened).setup().get();
    ((EditText) report.findViewById(R.id.commentsText)).setText("The map froze");
    report.findViewById(R.id.send_report_btn).performClick();

    // Sending runs off the main thread; the screen finishing is the sign that the server accepted
    // the report.
    idleUntil(report::isFinishing);
    assertEquals(app.getString(R.string.sm_bug_report_sent), ShadowToast.getTextOfLatestToast());
    // Exactly one report is expected because the backend was started empty for this test.
    JSONArray reports = get("logreports").getJSONArray("data");
    assertEquals(1, reports.length());
    JSONObject sent = reports.getJSONObject(0);
    assertEquals("5551234567", sent.getString("username"));
    assertEquals("mobilepayandroid", sent.getString("app"));
    assertEquals("77", sent.getString("userid"));
    // The report is the typed comment, a blank line, then a phone details block beginning with the
    // manufacturer.
    assertTrue(sent.getString("report").startsWith("The map froze\n\n Phone Details: \n\nManufacturer: "));
  }

  /** A report the server can't be reached for shows the error and keeps the screen open. */
  @Test
  public void unsentReportShowsError() throws Exception {
    // Set after setup but before the screen is built, so the send targets a loopback port where
    // the connection is expected to fail.
    AppPrefs.setBaseUrl(app, "http://127.0.0.1:1/");
    SendLogReportActivity report = Robolectric.buildActivity(SendLogReportActivity.class).setup().get();
    report.findViewById(R.id.send_report_btn).performClick();

    String error = app.getString(R.string.generic_error);
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && error.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    // The screen's send dialog is dismissed on failure, while the error dialog stays up.
    assertFalse(report.sendDialog.isShowing());
    assertFalse(report.isFinishing());
  }

  /** Settings → other: turning reminders off and receipts on saves both on the server; opened again, the screen shows them. */
  @Test
  public void otherSettingsAreSavedAndShownAgain() throws Exception {
    // With an email address on file, ticking receipts saves directly instead of routing through
    // the profile.
    AppPrefs.setHasEmailAddress(app, true);
    AppPrefs.setSendReminder(app, true);
    OtherActivity other = openOtherSettings();
    CheckBox reminders = other.findViewById(R.id.enableReminderCheckBox);
    CheckBox receipts = other.findViewById(R.id.enableEmailReceiptCheckBox);
    assertTrue(reminders.isChecked());
    assertFalse(receipts.isChecked());

    reminders.performClick();
    // The reminder change is awaited through the local preference, the receipt change through the
    // server's copy.
    idleUntil(() -> !AppPrefs.getSendReminder(app));
    receipts.performClick();
    idleUntil(() -> settings().optInt("enablereceipt") == 1);
    assertEquals(0, settings().optInt("sendreminder"));

    OtherActivity again = openOtherSettings();
    CheckBox receiptsAgain = again.findViewById(R.id.enableEmailReceiptCheckBox);
    // The reopened screen fills its boxes from the server asynchronously, so wait for receipts
    // before reading reminders.
    idleUntil(receiptsAgain::isChecked);
    assertFalse(((CheckBox) again.findViewById(R.id.enableReminderCheckBox)).isChecked());
  }

  /**
   * Receipts without an email address on file: the profile opens for one; an invalid address is
   * refused there, and back in other settings the error shows and receipts stay off.
   */
  @Test
  public void receiptsWithoutValidEmailShowTheError() throws Exception {
    AppPrefs.setHasEmailAddress(app, false);
    OtherActivity other = openOtherSettings();
    CheckBox receipts = other.findViewById(R.id.enableEmailReceiptCheckBox);
    receipts.performClick();
    // Waits for the no-email dialog and confirms it, which is what starts the profile screen.
    SignUpTest.showing(app.getString(R.string.ph_no_email_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    idleUntil(() -> shadowOf(other).peekNextStartedActivity() != null);
    Intent opened = shadowOf(other).getNextStartedActivity();
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, opened).setup().get();
    EditText email = profile.findViewById(R.id.emailAddressTextBox);
    // Waiting until the profile has loaded its email keeps that load from overwriting the values
    // typed next.
    idleUntil(() -> email.getText().length() > 0);
    ((EditText) profile.findViewById(R.id.firstNameTextBox)).setText("Ada");
    ((EditText) profile.findViewById(R.id.lastNameTextBox)).setText("Lovelace");
    // An address without a top-level domain, which the profile refuses with the no-data dialog.
    email.setText("driver@example");
    profile.findViewById(R.id.saveProfileButton).performClick();
    SignUpTest.showing(app.getString(R.string.pfa_no_data));
    profile.onBackButtonClick(null);
    // Results are not passed between hand-built activities, so the profile's result code is
    // delivered to other settings here.
    shadowOf(other).receiveResult(opened, shadowOf(profile).getResultCode(), null);

    assertEquals(Activity.RESULT_CANCELED, shadowOf(profile).getResultCode());
    assertEquals(app.getString(R.string.ph_email_error_invalid), ShadowToast.getTextOfLatestToast());
    assertFalse(receipts.isChecked());
    assertEquals(0, settings().optInt("enablereceipt"));
  }

  /** Other settings, opened from the settings screen, once they are loaded. */
  private OtherActivity openOtherSettings() throws Exception {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    settings.findViewById(R.id.otherSettingsButton).performClick();
    OtherActivity other = Robolectric.buildActivity(OtherActivity.class,
        shadowOf(settings).getNextStartedActivity()).setup().get();
    // Loading the settings shows a progress dialog; the screen is ready once the latest dialog is
    // no longer showing.
    idleUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
    return other;
  }

  /** The parker's other settings on the server. */
  private static JSONObject settings() {
    // Asks the server each time it is called, so it can be polled inside idleUntil.
    return ApiClient.getSettings().json.optJSONObject("data");
  }

  private JSONObject get(String path) throws Exception {
    try (InputStream in = new URL(backend.url() + path).openStream()) {
      return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
  }
}
