/*
 * Checks that sign-up and log-in on the welcome screen are held behind a terms dialog until the
 * terms are accepted. Accepting starts the login-method screen with an isSignUp extra and finishes
 * welcome. Declining starts nothing. When AppPrefs already records acceptance, log-in goes
 * straight on.
 */
package com.veldavik.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.veldavik.mobile.util.AppPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

  /** Sign-up waits for the terms: accepting them opens the login methods for sign-up. */
  @Test
  public void signUpAsksForTermsThenOpensLoginMethods() {
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    assertEquals("Pay for parking from your phone",
        ((TextView) welcome.findViewById(R.id.welcomeTitle)).getText().toString());

    welcome.onSignUpButtonClick(null);
    // Robolectric keeps the most recently shown alert dialog, which here is the one the sign-up
    // click opened.
    AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(terms.isShowing());
    assertEquals("You need to accept the terms of Veldavik to go on.", shadowOf(terms).getMessage().toString());
    // getNextStartedActivity removes the intent it returns, so null here shows that nothing
    // started before the terms were answered.
    assertNull(shadowOf(welcome).getNextStartedActivity());

    terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Runs the main-thread work the button click posted, so the start and finish happen before
    // they are checked.
    shadowOf(Looper.getMainLooper()).idle();
    Intent next = shadowOf(welcome).getNextStartedActivity();
    assertEquals("com.veldavik.mobile.LoginMethodActivity", next.getComponent().getClassName());
    // The default is false, so a missing extra fails the check just as an explicit false would.
    assertTrue(next.getBooleanExtra("isSignUp", false));
    assertTrue(welcome.isFinishing());
  }

  /** Declining the terms leaves the user on the welcome screen. */
  @Test
  public void decliningTheTermsStaysOnWelcome() {
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    welcome.onLogInButtonClick(null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    // The looper is idled before checking, so work posted by the decline button has run and still
    // started nothing.
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(welcome).getNextStartedActivity());
    assertFalse(welcome.isFinishing());
  }

  /** With the terms accepted, log in goes straight on. */
  @Test
  public void acceptedTermsLetLogInGoStraightOn() {
    // The flag is stored before the activity is built, so the screen sees it already set.
    AppPrefs.setTermsAccepted(RuntimeEnvironment.getApplication(), true);
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
    welcome.onLogInButtonClick(null);
    // No looper idle comes before this read, so with the terms already accepted the log-in click
    // starts the screen synchronously.
    Intent next = shadowOf(welcome).getNextStartedActivity();
    assertEquals("com.veldavik.mobile.LoginMethodActivity", next.getComponent().getClassName());
    // The default is true, so only an extra set explicitly to false passes.
    assertFalse(next.getBooleanExtra("isSignUp", true));
  }
}
