/*
 * Walks sign-up the way a new user does, checking the texts shown, the extras passed between
 * screens and what the server ends up holding. Setup starts a Backend and an Inbox, points the app
 * at the backend and stores operator settings with phone and email login on. It also resets
 * SessionManager's static contact method, phone number, PIN-reset and logged-in values, so none
 * carry over from an earlier test. A sign-up test builds each screen from the intent the previous
 * one started, as collected by next: the login methods, then phone or email verification, code
 * verification and the first PIN. Codes are read from the Inbox by recipient. Dialogs are found
 * with showing and confirmed with their positive button.
 */
package com.veldavik.mobile;

import static com.veldavik.mobile.OlderAppRun.idleUntil;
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
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ContactMethod;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.SessionManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sign-up: the login methods, the phone or email, the code the server sent, the first PIN. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
  /**
   * Started per test in start and stopped in stop.
   */
  private Backend backend;
  private Application app;
  /**
   * Holds the codes the backend sends; codeSentTo looks them up by recipient. Closed in stop after
   * the backend.
   */
  private Inbox inbox;

  @Before
  public void start() throws Exception {
    inbox = new Inbox();
    backend = Backend.start();
    app = RuntimeEnvironment.getApplication();
    AppPrefs.setBaseUrl(app, backend.url());
    // The default operator offers phone and email login. methodsFollowTheOperator overwrites this
    // to test other sets.
    AppPrefs.setOperatorSettingsJson(app, "{\"operatorid\":\"CA\",\"phonelogin\":true,\"emaillogin\":true}");
    // SessionManager is set through static calls, so its values outlive a test unless they are
    // reset here.
    SessionManager.setContactMethod(null);
    SessionManager.setPhoneNumber(null);
    SessionManager.setPinReset(false);
    SessionManager.setLoggedIn(false);
  }

  @After
  public void stop() {
    backend.stop();
    inbox.close();
  }

  /** By phone: text me, the code from the text, a new PIN, and the user is in (the zone screen). */
  @Test
  public void signUpByPhone() throws Exception {
    // The isSignUp extra marks this as sign-up rather than sign-in.
    Intent signUp = new Intent(app, LoginMethodActivity.class).putExtra("isSignUp", true);
    LoginMethodActivity method = Robolectric.buildActivity(LoginMethodActivity.class, signUp).setup().get();
    method.findViewById(R.id.phoneButton).performClick();
    // next waits for a started activity, checks its class and hands back the intent for building
    // the next screen.
    Intent next = next(method, MobileVerificationActivity.class);

    MobileVerificationActivity mobile = Robolectric.buildActivity(MobileVerificationActivity.class, next).setup().get();
    ((EditText) mobile.findViewById(R.id.phoneTextBox)).setText("555-123-0000");
    mobile.findViewById(R.id.textMeButton).performClick();
    // The number was typed as "555-123-0000". The dialog shows it as "(555) 123-0000", and the
    // inbox is keyed by the bare digits "5551230000".
    showing("We will text a code to (555) 123-0000. Is this number right?")
        .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    next = next(mobile, CodeVerificationActivity.class);
    // The default is true, so the assertion fails both when the extra is missing and when it is
    // true. It passes only on an explicit false.
    assertFalse(next.getBooleanExtra("isEmail", true));
    // Null here means no text reached that number.
    String code = inbox.codeSentTo("5551230000");
    assertNotNull(code);

    CodeVerificationActivity verify = Robolectric.buildActivity(CodeVerificationActivity.class, next).setup().get();
    assertEquals("We texted a code to (555) 123-0000. Enter it below.",
        ((TextView) verify.findViewById(R.id.descriptionLabel)).getText().toString());
    ((EditText) verify.findViewById(R.id.codeTextBox)).setText(code);
    verify.findViewById(R.id.verifyButton).performClick();
    showing("Thank you, you are verified.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs main-looper tasks delayed by up to 250 ms before next looks for the PIN screen.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    next = next(verify, CreatePinActivity.class);
    // Credentials are already stored once the code is verified, before any PIN exists.
    assertNotNull(AppPrefs.getCredentials(app));

    CreatePinActivity pin = Robolectric.buildActivity(CreatePinActivity.class, next).setup().get();
    assertEquals("Create your PIN", ((TextView) pin.findViewById(R.id.createPinTitle)).getText().toString());
    ((EditText) pin.findViewById(R.id.pinTextBox)).setText("4321");
    ((EditText) pin.findViewById(R.id.confirmPinTextBox)).setText("4321");
    pin.findViewById(R.id.createPinButton).performClick();
    showing("Your account is ready.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // peekNextStartedActivity waits without consuming the intent. getNextStartedActivity then
    // takes it.
    idleUntil(() -> shadowOf(pin).peekNextStartedActivity() != null);
    assertEquals("com.veldavik.mobile.ZoneActivity", shadowOf(pin).getNextStartedActivity().getComponent().getClassName());

    // The account is open with this PIN, and the user is signed in.
    assertNotNull(AppPrefs.getPhoneId(app));
    assertTrue(AppPrefs.isReturningUser(app));
    assertNotNull(AppPrefs.getSessionToken(app));
    // A direct login with the stored phone id and PIN 4321 returns 200, which shows the server
    // holds the new PIN.
    assertEquals(200, ApiClient.login(AppPrefs.getPhoneId(app), "4321", false).json.getInt("status"));
  }

  /** By email: the code goes to the address, and a new contact goes on to create its PIN. */
  @Test
  public void signUpByEmail() throws Exception {
    // Built without the isSignUp extra.
    LoginMethodActivity method = Robolectric.buildActivity(LoginMethodActivity.class).setup().get();
    method.findViewById(R.id.emailButton).performClick();
    Intent next = next(method, EmailVerificationActivity.class);

    EmailVerificationActivity email = Robolectric.buildActivity(EmailVerificationActivity.class, next).setup().get();
    ((EditText) email.findViewById(R.id.emailTextBox)).setText("new.driver@example.com");
    // The send handler is called directly, and the view argument is null.
    email.onSendButtonClick(null);
    // Unlike the phone prompt, this message puts the address on its own line, between blank lines.
    showing("We will send a code to\n\nnew.driver@example.com\n\nIs this address right?")
        .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    next = next(email, CodeVerificationActivity.class);
    // The default is false, so only an explicit true passes.
    assertTrue(next.getBooleanExtra("isEmail", false));

    CodeVerificationActivity verify = Robolectric.buildActivity(CodeVerificationActivity.class, next).setup().get();
    assertEquals("We emailed a code to new.driver@example.com. Enter it below.",
        ((TextView) verify.findViewById(R.id.descriptionLabel)).getText().toString());
    ((EditText) verify.findViewById(R.id.codeTextBox)).setText(inbox.codeSentTo("new.driver@example.com"));
    verify.findViewById(R.id.verifyButton).performClick();
    showing("Thank you, you are verified.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
    // Only the class of the started screen is checked; the returned intent is not used.
    next(verify, CreatePinActivity.class);
  }

  /** A malformed address is refused on the screen; nothing is sent. */
  @Test
  public void malformedEmailIsRefused() throws Exception {
    EmailVerificationActivity email = Robolectric.buildActivity(EmailVerificationActivity.class).setup().get();
    ((EditText) email.findViewById(R.id.emailTextBox)).setText("not-an-address");
    // A malformed address reaches the send handler just like a well-formed one.
    email.onSendButtonClick(null);
    showing("That is not an email address.");
    // No send-email-code request appears anywhere in the backend log.
    assertFalse(backend.log.stream().anyMatch(l -> l.contains("sendemailcode")));
  }

  /** A wrong code is refused by the server (404) and the user stays to enter it again; a short one is not sent. */
  @Test
  public void wrongCodeIsRefused() throws Exception {
    // The contact method and number are put into SessionManager, and a code is requested through
    // the API, so the verification screen is built without an intent.
    SessionManager.setContactMethod(ContactMethod.SMS);
    SessionManager.setPhoneNumber("5551230001");
    assertEquals(200, ApiClient.sendVerificationCode("+1", "5551230001", ContactMethod.SMS).json.getInt("status"));
    CodeVerificationActivity verify = Robolectric.buildActivity(CodeVerificationActivity.class).setup().get();

    ((EditText) verify.findViewById(R.id.codeTextBox)).setText("12");
    verify.findViewById(R.id.verifyButton).performClick();
    showing("That code is not right. Enter the code we sent you.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    assertFalse(backend.log.stream().anyMatch(l -> l.contains("verifycode")));

    ((EditText) verify.findViewById(R.id.codeTextBox)).setText("999");
    verify.findViewById(R.id.verifyButton).performClick();
    // The wait is on the exact log line, so the dialog is checked only after the server has
    // answered.
    idleUntil(() -> backend.log.contains("POST /verifycode -> 404"));
    AlertDialog refused = showing("That code is not right. Enter the code we sent you.");
    // Only the server refusal's dialog has its "Wrong code" title checked.
    assertEquals("Wrong code", shadowOf(refused).getTitle().toString());
    // After the refusal no screen is started, no credentials are stored and the activity stays
    // open.
    assertNull(shadowOf(verify).getNextStartedActivity());
    assertNull(AppPrefs.getCredentials(app));
    assertFalse(verify.isFinishing());
  }

  /**
   * The operator's sign-in methods are offered (Facebook on its SDK's login button); with one on, the
   * login methods open it at once, and back from there leads to Welcome.
   */
  @Test
  public void methodsFollowTheOperator() throws Exception {
    // The phone button is expected to show even though these settings carry no phonelogin flag.
    AppPrefs.setOperatorSettingsJson(app, "{\"operatorid\":\"US\",\"facebooklogin\":true,\"emaillogin\":true}");
    LoginMethodActivity all = Robolectric.buildActivity(LoginMethodActivity.class).setup().get();
    assertEquals(View.VISIBLE, all.findViewById(R.id.fbLoginButton).getVisibility());
    assertEquals(View.VISIBLE, all.findViewById(R.id.phoneButton).getVisibility());
    assertEquals(View.VISIBLE, all.findViewById(R.id.emailButton).getVisibility());
    // Idling runs pending main-looper tasks, so any automatic start would already have been
    // recorded.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(all).getNextStartedActivity());

    // With only an operator id, email and Facebook are hidden and the screen goes straight to
    // phone verification.
    AppPrefs.setOperatorSettingsJson(app, "{\"operatorid\":\"GB\"}");
    LoginMethodActivity method = Robolectric.buildActivity(LoginMethodActivity.class).setup().get();
    assertEquals(View.GONE, method.findViewById(R.id.emailButton).getVisibility());
    assertEquals(View.GONE, method.findViewById(R.id.fbLoginButton).getVisibility());
    next(method, MobileVerificationActivity.class);

    // Started with the isBack extra, the login methods screen goes back to Welcome instead of
    // opening phone verification again.
    Intent back = new Intent(app, LoginMethodActivity.class).putExtra("isBack", true);
    LoginMethodActivity again = Robolectric.buildActivity(LoginMethodActivity.class, back).setup().get();
    next(again, WelcomeActivity.class);
  }

  /**
   * Each call consumes exactly one started intent, after waiting for one without consuming it.
   */
  private static Intent next(Activity from, Class<?> expected) throws Exception {
    idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
    Intent next = shadowOf(from).getNextStartedActivity();
    assertEquals(expected.getName(), next.getComponent().getClassName());
    return next;
  }

  /** Waits for a dialog with this message. */
  static AlertDialog showing(String message) throws Exception {
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    // The dialog is returned still showing, so the caller can press one of its buttons.
    return ShadowAlertDialog.getLatestAlertDialog();
  }
}
