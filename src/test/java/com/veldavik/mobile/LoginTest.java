/*
 * Tests the PIN login screen, its local and server checks, the three-failure reset that leads to
 * choosing a new PIN, and logout. start() runs before each test. It captures System.out in an
 * Inbox, starts a fresh backend, points the app's base URL at it, stores minimal operator settings
 * and phone id 2001, and clears the pin-reset flag. Screens are built with Robolectric, and next()
 * checks which screen a tap started; stop() stops the backend and restores System.out.
 */
package com.veldavik.mobile;

import static com.veldavik.mobile.OlderAppRun.idleUntil;
import static com.veldavik.mobile.SignUpTest.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ContactMethod;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login with the PIN of the backend's parker (phone id 2001, PIN 1234), its failures and reset, and logout. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
  private Backend backend;
  private Application app;
  private Inbox inbox;

  @Before
  public void start() throws Exception {
    // The Inbox comes first so the codes the backend prints are captured from its start.
    inbox = new Inbox();
    backend = Backend.start();
    app = RuntimeEnvironment.getApplication();
    AppPrefs.setBaseUrl(app, backend.url());
    AppPrefs.setOperatorSettingsJson(app, "{\"operatorid\":\"US\"}");
    AppPrefs.setPhoneId(app, "2001");
    // SessionManager is set through static calls, so its reset flag is cleared to keep one test's
    // reset from carrying into the next.
    SessionManager.setPinReset(false);
  }

  @After
  public void stop() {
    backend.stop();
    inbox.close();
  }

  /** The right PIN signs in and opens the zone screen; kept, it signs in by itself next time. */
  @Test
  public void loginWithPin() throws Exception {
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    ((CheckBox) login.findViewById(R.id.loginAutomaticallyCheckBox)).setChecked(true);
    ((EditText) login.findViewById(R.id.pinTextBox)).setText("1234");
    login.findViewById(R.id.signInButton).performClick();
    next(login, "com.veldavik.mobile.ZoneActivity");
    assertNotNull(AppPrefs.getSessionToken(app));
    assertEquals("1234", AppPrefs.getPin(app));
    assertTrue(SessionManager.isLoggedIn());

    // Only the session token is cleared; with auto-login checked and the PIN kept, a new login
    // screen signs in by itself.
    AppPrefs.setSessionToken(app, null);
    LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
    next(again, "com.veldavik.mobile.ZoneActivity");
    assertNotNull(AppPrefs.getSessionToken(app));
  }

  /**
   * A PIN that is not four digits is not sent; a wrong one is refused, the second time with the
   * attempts left; the third asks the server to reset the PIN, which then refuses even the right
   * one, and the user chooses a new PIN on the reset screen, which signs in.
   */
  @Test
  public void wrongPinThreeTimesResetsIt() throws Exception {
    // The device gets a verified-parker token first, as it would after sign-up.
    verifyPhone("5551234567");
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    EditText pin = login.findViewById(R.id.pinTextBox);

    // Two digits fail the local check, and no refused login reaches the server.
    pin.setText("12");
    login.findViewById(R.id.signInButton).performClick();
    showing("Your PIN has 4 digits.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertFalse(backend.log.contains("POST /login -> 401"));

    pin.setText("0000");
    login.findViewById(R.id.signInButton).performClick();
    showing("That PIN is not right.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // A refused PIN clears the field.
    assertEquals("", pin.getText().toString());

    // Second failure: with three allowed, the message shows one attempt left.
    pin.setText("0000");
    login.findViewById(R.id.signInButton).performClick();
    showing("That PIN is not right. 1 attempt(s) left before your PIN is reset.")
        .getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    pin.setText("0000");
    login.findViewById(R.id.signInButton).performClick();
    // The third failure shows the reset dialog and asks the server to reset the PIN.
    AlertDialog reset = showing("Your PIN will be reset and you will choose a new one.");
    idleUntil(() -> backend.log.contains("POST /resetpin -> 200"));
    // The attempt count is stored as a string.
    assertEquals("3", AppPrefs.getLoginAttempts(app));
    // After the reset the server answers 403 even for the PIN that was right, and no screen starts
    // until the dialog is accepted.
    assertEquals(403, ApiClient.login("2001", "1234", false).json.getInt("status"));
    assertNull(shadowOf(login).getNextStartedActivity());

    reset.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Intent next = next(login, CreatePinActivity.class.getName());
    assertTrue(SessionManager.isPinReset());

    // Built from the started intent, the screen shows its reset title.
    CreatePinActivity create = Robolectric.buildActivity(CreatePinActivity.class, next).setup().get();
    assertEquals("Reset your PIN", ((TextView) create.findViewById(R.id.createPinTitle)).getText().toString());
    EditText first = create.findViewById(R.id.pinTextBox);
    EditText confirm = create.findViewById(R.id.confirmPinTextBox);
    first.setText("5678");
    confirm.setText("5679");
    create.findViewById(R.id.createPinButton).performClick();
    showing("The two PINs are not the same. Please enter them again.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the main looper's queued work before the field is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("", first.getText().toString());

    first.setText("5678");
    confirm.setText("5678");
    create.findViewById(R.id.createPinButton).performClick();
    showing("Your new PIN is saved.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    next(create, "com.veldavik.mobile.ZoneActivity");
    // A saved new PIN sets the count back to 0; the old PIN now gets 401, a plain wrong PIN rather
    // than 403, and the new one gets 200.
    assertEquals("0", AppPrefs.getLoginAttempts(app));
    assertEquals(401, ApiClient.login("2001", "1234", false).json.getInt("status"));
    assertEquals(200, ApiClient.login("2001", "5678", false).json.getInt("status"));
  }

  /** After three failures the login screen asks for the reset as soon as it opens. */
  @Test
  public void threeFailuresAskForResetOnOpen() throws Exception {
    // With the count already at 3, the reset dialog shows during setup without any sign-in.
    AppPrefs.setLoginAttempts(app, "3");
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    showing("Your PIN will be reset and you will choose a new one.");
    assertNull(shadowOf(login).getNextStartedActivity());
  }

  /** Logout forgets the session and the kept PIN and starts the app again from its launcher. */
  @Test
  public void logout() throws Exception {
    AppPrefs.setAutoLogin(app, true);
    AppPrefs.setPin(app, "1234");
    // A real sign-in gives a session token, so logout has a session to forget.
    AppPrefs.setSessionToken(app, OlderAppRun.signIn(backend.url(), "5551234567", "1234"));

    // Logout does its work while the activity is set up, so its started intent is read at once
    // without waiting.
    LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class).setup().get();
    Intent next = shadowOf(logout).getNextStartedActivity();
    assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
    // FLAG_ACTIVITY_CLEAR_TASK removes the old screens, so the launcher screen starts in an empty
    // task.
    assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    assertTrue(logout.isFinishing());
    assertTrue(AppPrefs.isAutoLoginDisabled(app));
    // PIN and token are cleared to empty strings, not null.
    assertEquals("", AppPrefs.getPin(app));
    assertEquals("", AppPrefs.getSessionToken(app));
  }

  /** The device verified this phone number when it signed up: the server's verified-parker token. */
  private void verifyPhone(String phone) throws Exception {
    SessionManager.setContactMethod(ContactMethod.SMS);
    SessionManager.setPhoneNumber(phone);
    // The code goes out by SMS, is read from the captured output and is exchanged for the token;
    // codeSentTo gives the last code sent to that number.
    ApiClient.sendVerificationCode("+1", phone, ContactMethod.SMS);
    String token = ApiClient.verifyCode(inbox.codeSentTo(phone)).json.getJSONObject("data").getString("ppverifiedparker");
    AppPrefs.setVerifiedParker(app, token);
  }

  /**
   * Waits for a started intent, asserts its class name and returns the intent without building the
   * screen, so callers can build it themselves.
   */
  private static Intent next(Activity from, String expected) throws Exception {
    idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
    Intent next = shadowOf(from).getNextStartedActivity();
    assertEquals(expected, next.getComponent().getClassName());
    return next;
  }
}
