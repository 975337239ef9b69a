package com.veldavik.mobile;

import static com.veldavik.mobile.OlderAppRun.idleUntil;
import static com.veldavik.mobile.OlderAppRun.showing;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.PartnerSite;
import com.veldavik.mobile.util.SessionManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The older app's validation on the backend stand-in, at the US operator, which takes
 * validation: the parker pays a parking with a merchant's validation code from the payment-method
 * screen, or has a running parking validated by a partner business of its zone from the session.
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

  /**
   * The operator offers validation as payment; an empty code is refused on the screen; a merchant's
   * code pays the hour and the session runs.
   */
  @Test
  public void parkingPaidWithAValidationCode() throws Exception {
    ValidationPaymentActivity validation = validationScreen();
    validation.findViewById(R.id.validateButton).performClick();
    showing(app.getString(R.string.vw_input_error_message));
    assertNull(shadowOf(validation).peekNextStartedActivity());

    ((EditText) validation.findViewById(R.id.validationTextBox)).setText("CAFE2024");
    validation.findViewById(R.id.validateButton).performClick();

    SessionActivity session = next(validation, SessionActivity.class);
    idleUntil(() -> SessionManager.getParkerEntries() != null
        && ((TextView) session.findViewById(R.id.zoneText)).getText().length() > 0);
    assertEquals("Harbour Lot", ((TextView) session.findViewById(R.id.zoneText)).getText().toString());
    assertTrue(backend.log.contains("POST /startparking -> 200"));
  }

  /**
   * A code the merchants never gave (or one used already) is refused by the server: the validation
   * screen shows its failure and stays; no session starts.
   */
  @Test
  public void unknownValidationCodeIsRefused() throws Exception {
    ValidationPaymentActivity validation = validationScreen();
    ((EditText) validation.findViewById(R.id.validationTextBox)).setText("NOSUCHCODE");
    validation.findViewById(R.id.validateButton).performClick();

    showing(app.getString(R.string.vw_code_error_message));
    assertNull(shadowOf(validation).getNextStartedActivity());
    assertFalse(validation.isFinishing());
    assertFalse(backend.log.stream().anyMatch(line -> line.startsWith("POST /startparking")));
  }

  /**
   * After parking at Harbour Lot the session offers validation, with the zone's partners; the code of
   * one lowers the price the server charges by its discount, and the screen closes.
   */
  @Test
  public void partnerCodeLowersThePrice() throws Exception {
    ValidationActivity validation = validationOf("202");
    assertEquals(View.VISIBLE, validation.findViewById(R.id.validationPartnersButton).getVisibility());
    assertEquals(185, price());

    ((EditText) validation.findViewById(R.id.validationTextBox)).setText("harbour1");
    validation.findViewById(R.id.validateButton).performClick();
    showing(app.getString(R.string.vw_success_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleUntil(validation::isFinishing);
    assertEquals(85, price());
  }

  /**
   * No code asks for one; a merchant's payment code is no partner's, so the failure shows, the
   * parker stays and the price stays.
   */
  @Test
  public void codeOfNoPartnerIsRefused() throws Exception {
    ValidationActivity validation = validationOf("202");
    validation.findViewById(R.id.validateButton).performClick();
    showing(app.getString(R.string.vw_input_error_message));

    ((EditText) validation.findViewById(R.id.validationTextBox)).setText("CAFE2024");
    validation.findViewById(R.id.validateButton).performClick();
    showing(app.getString(R.string.vw_code_error_message));
    assertFalse(validation.isFinishing());
    assertEquals(185, price());
  }

  /**
   * The partners list needs a Facebook login first, which the prompt hands over to the SDK's login
   * screen; once the parker's Facebook is linked, it shows the businesses that validate at Harbour Lot.
   */
  @Test
  public void partnersListedAfterFacebook() throws Exception {
    ValidationActivity validation = validationOf("202");
    validation.findViewById(R.id.validationPartnersButton).performClick();
    showing(app.getString(R.string.vw_facebook_required_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleUntil(() -> shadowOf(validation).peekNextStartedActivity() != null);
    assertEquals("com.facebook.LoginActivity", shadowOf(validation).getNextStartedActivity().getComponent().getClassName());
    assertFalse(validation.isFinishing());

    AppPrefs.setFacebookId(app, "100200300");
    validation.findViewById(R.id.validationPartnersButton).performClick();
    ListView partners = next(validation, ValidationPartnerActivity.class).findViewById(R.id.validation_partners_list);
    assertEquals(2, partners.getCount());
    assertEquals("Pier Books", ((PartnerSite) partners.getItemAtPosition(1)).getName());
  }

  /**
   * At Museum Row no business near validates: the screen offers to ask the businesses near, which
   * are listed; a tap chooses one.
   */
  @Test
  public void businessesToAskWhereNoneValidates() throws Exception {
    AppPrefs.setFacebookId(app, "100200300");
    ValidationActivity validation = validationOf("303");
    assertEquals(View.GONE, validation.findViewById(R.id.validationPartnersButton).getVisibility());

    validation.findViewById(R.id.validationSellButton).performClick();
    ListView sites = next(validation, AskToValidateActivity.class).findViewById(R.id.facebook_sites_list);
    idleUntil(() -> sites.getChildCount() == 2);
    assertEquals("Museum Shop", ((TextView) sites.getChildAt(0).findViewById(R.id.facebook_site_name)).getText().toString());
    sites.performItemClick(sites.getChildAt(0), 0, 0);
    assertTrue(SessionManager.getSites().get(0).active);
  }

  /** The parker's running parking in the zone (by plate), paid by card, then Validate on the session screen. */
  private ValidationActivity validationOf(String zoneNumber) throws Exception {
    PaymentMethodActivity method = paymentMethods(zoneNumber);
    method.findViewById(R.id.ccButton).performClick();
    SessionActivity session = next(method, SessionActivity.class);
    View validate = session.findViewById(R.id.btnValidateParking);
    idleUntil(() -> validate.getVisibility() == View.VISIBLE);
    session.findViewById(R.id.swipe_overlay).performClick();
    validate.performClick();
    return next(session, ValidationActivity.class);
  }

  /** What the server charges for the parker's running parking. */
  private static int price() throws Exception {
    return ApiClient.getSession().json.getJSONObject("data").getJSONArray("entries").getJSONObject(0).getInt("amountincents");
  }

  /** Zone 202, plate 8XYZ123, one hour, then "validation", which the operator offers, on the payment-method screen. */
  private ValidationPaymentActivity validationScreen() throws Exception {
    PaymentMethodActivity method = paymentMethods("202");
    View offered = method.findViewById(R.id.validationButton);
    assertTrue(offered.isShown() && offered.isEnabled());
    offered.performClick();
    return next(method, ValidationPaymentActivity.class);
  }

  /** The zone, plate 8XYZ123, one hour: the payment-method screen. */
  private PaymentMethodActivity paymentMethods(String zoneNumber) throws Exception {
    ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
    ((EditText) zone.findViewById(R.id.zoneTextBox)).setText(zoneNumber);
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
    return next(shortcuts, PaymentMethodActivity.class);
  }

  /** Waits for the activity to start the next screen, checks which, and creates it. */
  private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
    idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }
}
