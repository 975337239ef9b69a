package com.veldavik.mobile;

import static com.veldavik.mobile.OlderAppRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.Spinner;

import backend.Backend;

import com.facebook.Session;

import com.veldavik.mobile.services.GPSService;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.Country;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
  private Backend backend;
  private Application app;

  @Before
  public void startBackend() throws Exception {
    backend = Backend.start();
    app = RuntimeEnvironment.getApplication();
    AppPrefs.setBaseUrl(app, backend.url());
    LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
  }

  @After
  public void stopBackend() {
    backend.stop();
  }

  /** A new user picks a country, gets its operator's settings and reaches the welcome screen. */
  @Test
  public void newUserPicksCountryAndReachesWelcome() throws Exception {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    pickCountry(splash, "CA");

    idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
    assertEquals("CA", AppPrefs.getRegion(app));
    assertEquals("7", AppPrefs.getStringsVersion(app));
    assertEquals(GPSService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  /** A returning user with a session and automatic login gets their data synced and goes to login. */
  @Test
  public void returningUserReachesLogin() throws Exception {
    AppPrefs.setSessionToken(app, OlderAppRun.signIn(backend.url(), "5551234567", "1234"));
    AppPrefs.setAutoLogin(app, true);

    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();

    idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
    Intent next = shadowOf(splash).getNextStartedActivity();
    assertEquals("com.veldavik.mobile.LoginActivity", next.getComponent().getClassName());
    assertEquals("US", AppPrefs.getRegion(app));
    assertEquals(true, AppPrefs.isReturningUser(app));
  }

  /** The server has no operator for the chosen region: the splash offers a retry and goes no further. */
  @Test
  public void operatorSettingsErrorOffersRetry() throws Exception {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    pickCountry(splash, "IE");

    AlertDialog dialog = showing(app.getString(R.string.ws_retry_message));
    assertEquals("", AppPrefs.getOperatorSettingsJson(app));
    assertNull(shadowOf(splash).getNextStartedActivity());

    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleUntil(() -> backend.log.stream().filter(l -> l.startsWith("GET /getoperatorsettings -> 404")).count() == 2);
  }

  /** An operator that needs a newer app version stops the start with an update message. */
  @Test
  public void tooOldVersionStopsTheStart() throws Exception {
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    pickCountry(splash, "AU");

    AlertDialog dialog = showing("This version of Parking is no longer supported. Please update the app.");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleUntil(splash::isFinishing);
    assertNull(shadowOf(splash).getNextStartedActivity());
  }

  /** Without location required or on, the user is asked once; declining goes on to Welcome. */
  @Test
  public void locationPromptDeclinedGoesOn() throws Exception {
    LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
    shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    pickCountry(splash, "GB");

    AlertDialog prompt = showing("Turn on location to find the parking zones near you?");
    assertEquals(true, AppPrefs.isGpsPromptShown(app));
    prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    idleUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
    assertEquals(WelcomeActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
  }

  /**
   * Facebook login hands over to the SDK's login screen, where it ends here (the SDK can't reach
   * Facebook): from the sign-in methods a new user reaches through Welcome, and from the login
   * screen of a returning user; the screen tapped stays up.
   */
  @Test
  public void facebookLoginHandsOverToTheSdksLoginScreen() throws Exception {
    Session.setActiveSession(null);
    SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
    pickCountry(splash, "US");
    WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, next(splash)).setup().get();
    welcome.onLogInButtonClick(null);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    LoginMethodActivity methods = Robolectric.buildActivity(LoginMethodActivity.class, next(welcome)).setup().get();
    methods.findViewById(R.id.fbLoginButton).performClick();
    assertEquals("com.facebook.LoginActivity", next(methods).getComponent().getClassName());
    assertFalse(methods.isFinishing());

    // The app started again: no Facebook session is left from the first start.
    Session.setActiveSession(null);
    AppPrefs.setSessionToken(app, OlderAppRun.signIn(backend.url(), "5551234567", "1234"));
    SplashActivity again = Robolectric.buildActivity(SplashActivity.class).setup().get();
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next(again)).setup().get();
    login.findViewById(R.id.fbLoginButton).performClick();
    assertEquals("com.facebook.LoginActivity", next(login).getComponent().getClassName());
    assertFalse(login.isFinishing());
  }

  /** Help's "Call us" dials the support number of the operator of the country chosen. */
  @Test
  public void helpCallsTheOperatorsSupportNumber() throws Exception {
    for (String[] operator : new String[][] {{"US", "tel:8005550142"}, {"CA", "tel:8665550177"}}) {
      SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
      pickCountry(splash, operator[0]);
      next(splash);
      HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
      help.findViewById(R.id.call_attendant_btn).performClick();
      Intent call = shadowOf(help).getNextStartedActivity();
      assertEquals(Intent.ACTION_CALL, call.getAction());
      assertEquals(operator[1], call.getDataString());
    }
  }

  /** The screen the activity starts next. */
  private static Intent next(Activity from) throws Exception {
    idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
    return shadowOf(from).getNextStartedActivity();
  }

  /** Waits for a dialog with this message. */
  private static AlertDialog showing(String message) throws Exception {
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  private void pickCountry(SplashActivity splash, String code) throws Exception {
    View container = splash.findViewById(R.id.countrySelectionContainer);
    idleUntil(() -> container.getVisibility() == View.VISIBLE);
    Spinner spinner = splash.findViewById(R.id.countrySpinner);
    for (int i = 0; i < spinner.getCount(); i++) {
      if (((Country) spinner.getItemAtPosition(i)).getCode().equals(code)) spinner.setSelection(i);
    }
    assertNotNull(spinner.getSelectedItem());
    splash.findViewById(R.id.countryButton).performClick();
  }
}
