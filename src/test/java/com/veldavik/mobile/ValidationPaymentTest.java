package com.veldavik.mobile;

import static com.veldavik.mobile.OlderAppRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;

import com.veldavik.mobile.util.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The older app's validation payment (K4) on the backend stand-in: the parker pays a parking with a
 * merchant's validation code from the payment-method screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ValidationPaymentTest {
  private Backend backend;
  private Application app;

  @Before
  public void signIn() throws Exception {
    backend = Backend.start();
    app = RuntimeEnvironment.getApplication();
    OlderAppRun.signInWithCard(app, backend.url());
  }

  @After
  public void stopBackend() {
    backend.stop();
  }

  /** An empty code is refused on the screen; a merchant's code pays the hour and the session runs. */
  @Test
  public void parkingPaidWithAValidationCode() throws Exception {
    ValidationPaymentActivity validation = validationScreen();
    validation.findViewById(R.id.validateButton).performClick();
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && app.getString(R.string.vw_input_error_message).equals(
            String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    assertNull(shadowOf(validation).peekNextStartedActivity());

    ((EditText) validation.findViewById(R.id.validationTextBox)).setText("CAFE2024");
    validation.findViewById(R.id.validateButton).performClick();

    SessionActivity session = next(validation, SessionActivity.class);
    idleUntil(() -> SessionManager.getParkerEntries() != null
        && ((TextView) session.findViewById(R.id.zoneText)).getText().length() > 0);
    assertEquals("Harbour Lot", ((TextView) session.findViewById(R.id.zoneText)).getText().toString());
    assertTrue(backend.log.contains("POST /startparking -> 200"));
  }

  /** A code the merchants never gave (or one used already) is refused by the server: no session starts. */
  @Test
  public void unknownValidationCodeIsRefused() throws Exception {
    ValidationPaymentActivity validation = validationScreen();
    ((EditText) validation.findViewById(R.id.validationTextBox)).setText("NOSUCHCODE");
    validation.findViewById(R.id.validateButton).performClick();

    next(validation, SessionActivity.class);
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && app.getString(R.string.csa_sp_auth_error).equals(
            String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    assertTrue(backend.log.contains("POST /startparking -> 400"));
    assertNull(SessionManager.getParkerEntries());
  }

  /** Zone 202, plate 8XYZ123, one hour, then "validation" on the payment-method screen. */
  private ValidationPaymentActivity validationScreen() throws Exception {
    ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
    ((EditText) zone.findViewById(R.id.zoneTextBox)).setText("202");
    zone.findViewById(R.id.zoneNextButton).performClick();
    LpnActivity lpn = next(zone, LpnActivity.class);
    ((EditText) lpn.findViewById(R.id.lpnTextBox)).setText("8XYZ123");
    lpn.findViewById(R.id.continueClick).performClick();
    DurationShortcutActivity shortcuts = next(lpn, DurationShortcutActivity.class);
    ViewGroup list = shortcuts.findViewById(R.id.rateShortcutsView);
    idleUntil(() -> list.getChildCount() > 0);
    for (int i = 0; i < list.getChildCount(); i++) {
      Button button = (Button) list.getChildAt(i);
      if (button.getText().toString().startsWith("1 hour")) button.performClick();
    }
    PaymentMethodActivity method = next(shortcuts, PaymentMethodActivity.class);
    method.findViewById(R.id.validationButton).performClick();
    return next(method, ValidationPaymentActivity.class);
  }

  /** Waits for the activity to start the next screen, checks which, and creates it. */
  private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
    idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }
}
