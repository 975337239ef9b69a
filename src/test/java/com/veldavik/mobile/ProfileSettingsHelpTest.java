/*
 * Drives the settings, profile, help and zone screens for a parker who is already signed in,
 * checking both what the screens show and what reaches the server. Setup points AppPrefs at a
 * freshly started Backend, stores a session token from OlderAppRun.signIn and region US, and saves
 * the fetched operator settings, which the screens built later read. Each test builds an activity
 * with Robolectric, drives it with clicks and typed text, then checks one of three things: the
 * intent it started (read from its shadow), view state, or server state read back through
 * ApiClient or backend.log. The showing helper waits for an alert with a given message and
 * dismisses it, so a test can continue on the screen beneath.
 */
package com.veldavik.mobile;

import static com.veldavik.mobile.OlderAppRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The older app's settings, profile and help screens on the backend stand-in, for the
 * signed-in parker.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileSettingsHelpTest {
  /**
   * Each test gets its own instance: it is started in signIn and stopped in stopBackend.
   */
  private Backend backend;
  private Application app;

  @Before
  public void signIn() throws Exception {
    // The backend is started first because both the stored base URL and OlderAppRun.signIn need
    // its url.
    backend = Backend.start();
    app = RuntimeEnvironment.getApplication();
    AppPrefs.setBaseUrl(app, backend.url());
    AppPrefs.setSessionToken(app, OlderAppRun.signIn(backend.url(), "5551234567", "1234"));
    AppPrefs.setRegion(app, "US");
    // Only the "data" object of the response is stored. The request is made after the base URL and
    // token are already in AppPrefs. helpCallsSupportAndOpensFaq later reads this JSON back and
    // edits it.
    AppPrefs.setOperatorSettingsJson(app,
        ApiClient.getOperatorSettings(ApiClient.WS_GETOPERATORSETTINGS).json.getJSONObject("data").toString());
  }

  @After
  public void stopBackend() {
    // Pairs with Backend.start in signIn.
    backend.stop();
  }

  /** The profile shows what the server holds; a name and email entered are saved there and the screen closes. */
  @Test
  public void profileIsFetchedAndSaved() throws Exception {
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    EditText email = profile.findViewById(R.id.emailAddressTextBox);
    idleUntil(() -> email.getText().toString().equals("driver@example.com"));

    ((EditText) profile.findViewById(R.id.firstNameTextBox)).setText("Ada");
    ((EditText) profile.findViewById(R.id.lastNameTextBox)).setText("Lovelace");
    email.setText("ada@example.com");
    profile.findViewById(R.id.saveProfileButton).performClick();

    // The activity finishing marks the end of the save. The saved values are then read back from
    // the server, not from the form.
    idleUntil(profile::isFinishing);
    JSONObject saved = ApiClient.getProfile().json.getJSONObject("data");
    assertEquals("Ada", saved.getString("firstname"));
    assertEquals("Lovelace", saved.getString("lastname"));
    assertEquals("ada@example.com", saved.getString("emailaddress"));
    // Saving also records locally that the parker has an email address.
    assertTrue(AppPrefs.hasEmailAddress(app));
  }

  /** A missing last name or a malformed email is refused on the screen; nothing is sent. */
  @Test
  public void incompleteProfileIsRefused() throws Exception {
    ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
    EditText email = profile.findViewById(R.id.emailAddressTextBox);
    // Any non-empty email means the fetched profile has loaded.
    idleUntil(() -> email.getText().length() > 0);

    ((EditText) profile.findViewById(R.id.firstNameTextBox)).setText("Ada");
    // Last name is still blank here. showing waits for the refusal and dismisses it, so the form
    // can be corrected.
    profile.findViewById(R.id.saveProfileButton).performClick();
    showing(app.getString(R.string.pfa_no_data));
    ((EditText) profile.findViewById(R.id.lastNameTextBox)).setText("Lovelace");
    // "ada@example" has no dot after the @, and it is refused with the same message as the blank
    // last name.
    email.setText("ada@example");
    profile.findViewById(R.id.saveProfileButton).performClick();

    showing(app.getString(R.string.pfa_no_data));
    assertFalse(profile.isFinishing());
    // Both refusals stay on the device: the request log has no save request at all.
    assertFalse(backend.log.toString().contains("POST /saveprofile"));
  }

  /** The settings hub opens the profile, and the FAQ, which shows the app's page when the operator has none. */
  @Test
  public void settingsOpenProfileAndFaq() throws Exception {
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
    settings.findViewById(R.id.profileSettingsButton).performClick();
    // getNextStartedActivity consumes the intent, so the FAQ click below is read as the next one.
    assertEquals(ProfileActivity.class.getName(),
        shadowOf(settings).getNextStartedActivity().getComponent().getClassName());

    settings.findViewById(R.id.faqSettingsButton).performClick();
    Intent faq = shadowOf(settings).getNextStartedActivity();
    assertEquals(FAQActivity.class.getName(), faq.getComponent().getClassName());
    // The FAQ screen is built from the intent the hub started, so it sees the same extras.
    FAQActivity page = Robolectric.buildActivity(FAQActivity.class, faq).setup().get();
    assertEquals("file:///android_asset/faq.html",
        shadowOf((WebView) page.findViewById(R.id.faqWebView)).getLastLoadedUrl());
    // Back closes the FAQ screen itself rather than navigating inside the page.
    page.onBackPressed();
    assertTrue(page.isFinishing());
  }

  /** Help calls the operator's support number and opens the FAQ; the dispute section shows only when the operator allows it. */
  @Test
  public void helpCallsSupportAndOpensFaq() throws Exception {
    // The stored settings are copied, given "dispute": true and written back before HelpActivity
    // is built, so the screen sees the flag.
    JSONObject settings = new JSONObject(AppPrefs.getOperatorSettingsJson(app));
    settings.put("dispute", true);
    AppPrefs.setOperatorSettingsJson(app, settings.toString());
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    // The session-fixing section is hidden for this signed-in parker with these settings.
    assertEquals(View.GONE, help.findViewById(R.id.fixSessionView).getVisibility());
    assertEquals(View.VISIBLE, help.findViewById(R.id.disputeTicketView).getVisibility());

    // The call must be a direct ACTION_CALL to a tel: URI holding the US operator's support
    // number.
    help.findViewById(R.id.call_attendant_btn).performClick();
    Intent call = shadowOf(help).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL, call.getAction());
    assertEquals("tel:8005550142", call.getDataString());
    help.findViewById(R.id.faq_btn).performClick();
    assertEquals(FAQActivity.class.getName(),
        shadowOf(help).getNextStartedActivity().getComponent().getClassName());
  }

  /** The profile preview shows the signed-in parker's profile; its buttons edit it, log out and link Facebook. */
  @Test
  public void profilePreviewShowsTheProfile() throws Exception {
    // The profile is saved through the API first, so the preview has known values to show. The
    // response must carry status 200.
    assertEquals(200, ApiClient.saveProfile("Ada", "Lovelace", "ada@example.com").json.getInt("status"));
    ProfilePreviewActivity preview = Robolectric.buildActivity(ProfilePreviewActivity.class).setup().get();
    TextView email = preview.findViewById(R.id.activity_profile_email_id);
    idleUntil(() -> email.getText().toString().equals("ada@example.com"));
    assertEquals("Ada", ((TextView) preview.findViewById(R.id.activity_profile_first_name)).getText().toString());
    assertEquals("Lovelace", ((TextView) preview.findViewById(R.id.activity_profile_last_name)).getText().toString());

    // Each click's intent is consumed in turn, so every assertion reads the intent of the click
    // just made.
    preview.findViewById(R.id.update).performClick();
    assertEquals(ProfileActivity.class.getName(),
        shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    preview.findViewById(R.id.logout).performClick();
    assertEquals(LogoutActivity.class.getName(),
        shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    // Linking Facebook hands over to the SDK's login screen.
    preview.findViewById(R.id.linkToFbView).performClick();
    assertEquals("com.facebook.LoginActivity", shadowOf(preview).getNextStartedActivity().getComponent().getClassName());
    assertFalse(preview.isFinishing());
  }

  /** On the zone screen, where a signed-in parker lands, a swipe opens the sliding menu; each entry opens its screen. */
  @Test
  public void slidingMenuOpensEachScreen() throws Exception {
    // ZoneActivity is where a signed-in parker lands.
    ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
    // entries and screens are parallel arrays: index i pairs a menu id with the activity its click
    // should start. menuParking starts ZoneActivity itself.
    int[] entries = {R.id.menuParking, R.id.menuHistory, R.id.menuZoneCash, R.id.menuSettings, R.id.menuHelp,
        R.id.menuLogout};
    Class<?>[] screens = {ZoneActivity.class, ParkerHistoryActivity.class, ZoneCashListActivity.class,
        SettingsActivity.class, HelpActivity.class, LogoutActivity.class};
    for (int i = 0; i < entries.length; i++) {
      View entry = zone.findViewById(entries[i]);
      // From the second pass on, this also checks that the previous entry's click left the menu
      // closed.
      assertFalse(entry.isShown());
      View screen = zone.getWindow().getDecorView();
      long now = SystemClock.uptimeMillis();
      // The swipe goes to the decor view. Down at (100, 300), a move to (300, 300) after 50 ms,
      // and up at 100 ms make a 200 px rightward drag.
      screen.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 300, 0));
      screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 300, 300, 0));
      screen.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 300, 300, 0));
      assertTrue(entry.isShown());

      entry.performClick();
      assertEquals(screens[i].getName(), shadowOf(zone).getNextStartedActivity().getComponent().getClassName());
    }
  }

  /**
   * Unlike SignUpTest.showing, this dismisses the dialog before returning it, so the caller gets a
   * dialog that is no longer showing.
   */
  private static AlertDialog showing(String message) throws Exception {
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && message.equals(String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    return ShadowAlertDialog.getLatestAlertDialog();
  }
}
