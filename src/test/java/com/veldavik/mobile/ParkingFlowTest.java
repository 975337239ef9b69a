package com.veldavik.mobile;

import static com.veldavik.mobile.OlderAppRun.idleUntil;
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
import android.widget.Spinner;
import android.widget.TextView;

import backend.Backend;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.DurationRequest;
import com.veldavik.mobile.util.ParkerEntry;
import com.veldavik.mobile.util.SessionManager;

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
 * The older app's parking flow on the backend stand-in, for the signed-in parker who has a card on
 * file: zone, space or plate, duration, payment method, and the session the server started.
 */
@RunWith(RobolectricTestRunner.class)
public class ParkingFlowTest {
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

  /** Zone 101 (by space), space 7, the one-hour shortcut, credit card: the session runs for an hour. */
  @Test
  public void parkBySpaceForAnHour() throws Exception {
    SessionActivity session = parkInZone101ForAnHour();

    assertEquals("Main Street", ((TextView) session.findViewById(R.id.zoneText)).getText().toString());
    assertEquals("101 7", ((TextView) session.findViewById(R.id.locationText)).getText().toString());
    ParkerEntry entry = SessionManager.getParkerEntries().get(0);
    assertEquals(3600, seconds(entry));
    assertTrue(backend.log.contains("POST /startparking -> 200"));
    assertEquals(View.VISIBLE, session.findViewById(R.id.btnExtendParking).getVisibility());
  }

  /** An operator whose zones are picked from lists: the zone picked under its area is the one parked in. */
  @Test
  public void aZonePickedFromTheListsGoesOnToItsPlate() throws Exception {
    JSONObject settings = new JSONObject(AppPrefs.getOperatorSettingsJson(app));
    AppPrefs.setOperatorSettingsJson(app, settings.put("zoneinputmode", "dropdown_parent_child").toString());
    ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
    Spinner areas = zone.findViewById(R.id.parentZoneSpinner);
    idleUntil(() -> areas.getCount() == 2);
    areas.setSelection(1);
    idleUntil(() -> text(zone, R.id.zoneTextBox).equals("202"));
    zone.findViewById(R.id.zoneNextButton).performClick();
    assertEquals("Enter your plate for 202 (Harbour Lot)", text(next(zone, LpnActivity.class), R.id.lpnPromptLabel));
  }

  /** Zone 202 (by plate), the custom duration: the picker keeps to the zone's limits, 2 hours are parked. */
  @Test
  public void parkByPlateForACustomDuration() throws Exception {
    ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
    enterZone(zone, "202");
    LpnActivity lpn = next(zone, LpnActivity.class);
    assertEquals("Enter your plate for 202 (Harbour Lot)", text(lpn, R.id.lpnPromptLabel));
    ((EditText) lpn.findViewById(R.id.lpnTextBox)).setText("8XYZ123");
    lpn.findViewById(R.id.continueClick).performClick();
    DurationShortcutActivity shortcuts = next(lpn, DurationShortcutActivity.class);
    shortcut(shortcuts, "Other").performClick();

    DurationActivity duration = next(shortcuts, DurationActivity.class);
    View picker = duration.findViewById(R.id.duration_picker);
    assertEquals(View.GONE, picker.findViewById(R.id.dayPicker).getVisibility());
    View hours = picker.findViewById(R.id.hourPicker);
    View minutes = picker.findViewById(R.id.minutePicker);
    minutes.findViewById(R.id.spinner_down_button).performClick();
    assertEquals(30, ((DurationPicker) picker).getValue());
    for (int i = 0; i < 9; i++) hours.findViewById(R.id.spinner_up_button).performClick();
    assertEquals(480, ((DurationPicker) picker).getValue());
    for (int i = 0; i < 6; i++) hours.findViewById(R.id.spinner_down_button).performClick();
    minutes.findViewById(R.id.spinner_down_button).performClick();
    assertEquals(90, ((DurationPicker) picker).getValue());
    minutes.findViewById(R.id.spinner_up_button).performClick();
    assertEquals("2 h", text(duration, R.id.durationText));
    duration.findViewById(R.id.duration_next_btn).performClick();

    SessionActivity session = payByCard(next(duration, PaymentMethodActivity.class));
    assertEquals("Harbour Lot", text(session, R.id.zoneText));
    assertEquals(7200, seconds(SessionManager.getParkerEntries().get(0)));
  }

  /**
   * Zone 202 for 8 hours ($12.00) paid with the parker's $20.00 of zone cash, checked on the zone
   * cash screen: the parking starts and the balance drops to $8.00. At an operator without card
   * billing, the next 8 hours are more than is left: the screen says so, and the server refuses the
   * parking, which the session screen tells; the balance stays.
   */
  @Test
  public void parkWithZoneCashUntilItRunsShort() throws Exception {
    SessionActivity session = next(checkZoneCash(zoneCashFor("202", "8XYZ123", "8 hours")), SessionActivity.class);
    idleUntil(() -> SessionManager.getParkerEntries() != null && text(session, R.id.zoneText).length() > 0);
    assertEquals("Harbour Lot", text(session, R.id.zoneText));
    assertEquals(800, zoneCashBalance());

    JSONObject settings = new JSONObject(AppPrefs.getOperatorSettingsJson(app));
    AppPrefs.setOperatorSettingsJson(app, settings.put("ccstatus", 0).toString());
    ZoneCashActivity zoneCash = checkZoneCash(zoneCashFor("202", "7ABC123", "8 hours"));
    String shortOf = String.format(app.getString(R.string.zco_insufficient_funds_message), "$12.00", "$8.00") + "\n";
    idleUntil(() -> shortOf.equals(text(zoneCash, R.id.rateDesc)));
    assertFalse(zoneCash.findViewById(R.id.buttonStartParking).isEnabled());
    next(zoneCash, SessionActivity.class);
    showing(app.getString(R.string.csa_sp_auth_error));
    assertTrue(backend.log.contains("POST /startparking -> 400"));
    assertEquals(800, zoneCashBalance());
  }

  /** A running session extended by the one-hour shortcut, paid by card: it runs for two hours. */
  @Test
  public void extendASession() throws Exception {
    SessionActivity session = parkInZone101ForAnHour();

    session.findViewById(R.id.btnExtendParking).performClick();
    DurationShortcutActivity shortcuts = next(session, DurationShortcutActivity.class);
    assertEquals("Add time", text(shortcuts, R.id.viewHeader));
    shortcut(shortcuts, "1 hour").performClick();
    PaymentMethodActivity payment = next(shortcuts, PaymentMethodActivity.class);
    assertEquals(200, payment.getIntent().getIntExtra("amount", 0));
    payment.findViewById(R.id.ccButton).performClick();

    SessionActivity extended = next(payment, SessionActivity.class);
    idleUntil(() -> seconds(SessionManager.getParkerEntries().get(0)) == 7200);
    assertTrue(backend.log.contains("POST /extendparking -> 200"));
    assertEquals("Main Street", text(extended, R.id.zoneText));
  }

  /**
   * A parking paid from zone cash, extended by the one-hour shortcut from zone cash: the
   * confirmation tells the time added and the fee; No leaves the parking and the balance, Yes
   * extends that same parking and takes the fee; back leaves the extension's screen.
   */
  @Test
  public void extendWithZoneCash() throws Exception {
    SessionActivity session = next(checkZoneCash(zoneCashFor("303", "8XYZ123", "1 hour")), SessionActivity.class);
    idleUntil(() -> SessionManager.getParkerEntries() != null && text(session, R.id.zoneText).length() > 0);
    ParkerEntry parked = SessionManager.getParkerEntries().get(0);
    session.findViewById(R.id.btnExtendParking).performClick();
    DurationShortcutActivity shortcuts = next(session, DurationShortcutActivity.class);
    shortcut(shortcuts, "1 hour").performClick();
    PaymentMethodActivity payment = next(shortcuts, PaymentMethodActivity.class);
    int fee = payment.getIntent().getIntExtra("amount", 0);
    payment.findViewById(R.id.zoneCashButton).performClick();
    ZoneCashActivity zoneCash = next(payment, ZoneCashActivity.class);
    idleUntil(() -> zoneCash.findViewById(R.id.zoneCashScroll).getVisibility() == View.VISIBLE);
    checkZoneCash(zoneCash);
    String asked = app.getString(R.string.sw_duration_confirmation) + " " + DialogUtils.formatDurationText(app, 3600, true)
        + "\n" + app.getString(R.string.zco_extend_amount) + " " + DialogUtils.formatCents(fee) + "\n";

    // Once the zone cash that pays is worked out, the screen asks by itself.
    idleUntil(() -> app.getString(R.string.zcp_charging_info, DialogUtils.formatCents(fee)).equals(text(zoneCash, R.id.rateDesc)));
    showing(asked).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertEquals(1700, zoneCashBalance());
    assertFalse(backend.log.contains("POST /extendparking"));

    zoneCash.findViewById(R.id.buttonStartParking).performClick();
    showing(asked).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    next(zoneCash, SessionActivity.class);
    idleUntil(() -> backend.log.contains("POST /extendparking -> 200"));
    assertEquals(1, ApiClient.getSession().json.getJSONObject("data").getJSONArray("entries").length());
    assertEquals(1700 - fee, zoneCashBalance());
    idleUntil(() -> seconds(SessionManager.getParkerEntries().get(0)) == 2 * 3600);
    assertEquals(parked.getId(), SessionManager.getParkerEntries().get(0).getId());

    ZoneCashActivity again = Robolectric.buildActivity(ZoneCashActivity.class, zoneCash.getIntent()).setup().get();
    again.onNavigateBack();
    assertTrue(again.isFinishing());
    assertNull(shadowOf(again).getNextStartedActivity());
  }

  /** A zone number the server doesn't know: the zone screen says so and stays. */
  @Test
  public void unknownZoneIsRefused() throws Exception {
    ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
    enterZone(zone, "999");

    showing(app.getString(R.string.zw_error_message));
    assertNull(shadowOf(zone).getNextStartedActivity());
    assertNull(SessionManager.getZone());
  }

  /** No answer from the server: the zone screen shows the generic error and stays. */
  @Test
  public void noServerAnswerShowsTheError() throws Exception {
    backend.stop();
    ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
    enterZone(zone, "101");

    showing(app.getString(R.string.generic_error));
    assertNull(shadowOf(zone).getNextStartedActivity());
    backend = Backend.start();
  }

  /**
   * No card on file: credit card leads to the card form, which refuses a number failing the Luhn
   * check and saves a good one (the server keeps its last four digits and brand); then the parking
   * starts.
   */
  @Test
  public void addACardThenPark() throws Exception {
    SessionManager.setHasPaymentCard(false);
    ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
    enterZone(zone, "202");
    LpnActivity lpn = next(zone, LpnActivity.class);
    ((EditText) lpn.findViewById(R.id.lpnTextBox)).setText("8XYZ123");
    lpn.findViewById(R.id.continueClick).performClick();
    DurationShortcutActivity shortcuts = next(lpn, DurationShortcutActivity.class);
    shortcut(shortcuts, "1 hour").performClick();
    PaymentMethodActivity method = next(shortcuts, PaymentMethodActivity.class);
    method.findViewById(R.id.ccButton).performClick();

    PaymentActivity card = next(method, PaymentActivity.class);
    EditText number = card.findViewById(R.id.cardNumberTextBox);
    number.setText("4111111111111112");
    ((android.widget.Spinner) card.findViewById(R.id.yearSpinner)).setSelection(1);
    ((EditText) card.findViewById(R.id.zipCodeTextBox)).setText("94105");
    card.findViewById(R.id.saveCreditCardButton).performClick();
    showing(app.getString(R.string.pa_invalid_card_error));
    assertTrue(card.findViewById(R.id.saveCreditCardButton).isEnabled());

    number.setText("5555555555554444");
    assertEquals("5555-5555-5555-4444", number.getText().toString());
    card.findViewById(R.id.saveCreditCardButton).performClick();
    next(card, CardPreviewActivity.class);
    org.json.JSONObject saved = ApiClient.getPaymentCards().json.getJSONArray("data").getJSONObject(0);
    assertEquals("4444", saved.getString("cardtail"));
    assertEquals("mastercard", saved.getString("cardtype"));
    assertTrue(SessionManager.hasPaymentCard());

    method.onActivityResult(DurationRequest.REQUEST_ADD_CARD, Activity.RESULT_OK, null);
    SessionActivity session = next(method, SessionActivity.class);
    idleUntil(() -> SessionManager.getParkerEntries() != null && text(session, R.id.zoneText).length() > 0);
    assertEquals("Harbour Lot", text(session, R.id.zoneText));
  }

  /** The map screen with the parker's location fetches the zones around it (no map is drawn here). */
  @Test
  public void findParkingFetchesNearZones() throws Exception {
    AppPrefs.setLatitude(app, "37.7793");
    AppPrefs.setLongitude(app, "-122.4193");
    Robolectric.buildActivity(FindParkingActivity.class).setup().get();

    idleUntil(() -> backend.log.contains("GET /getzonesforlocation -> 200"));
  }

  /** Without a known location the map screen starts the location service and says so. */
  @Test
  public void findParkingWithoutLocationAsksForIt() throws Exception {
    FindParkingActivity map = Robolectric.buildActivity(FindParkingActivity.class).setup().get();

    AlertDialog dialog = showing(app.getString(R.string.no_location_error_message));
    assertEquals(com.veldavik.mobile.services.GPSService.class.getName(),
        shadowOf(app).getNextStartedService().getComponent().getClassName());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleUntil(map::isFinishing);
  }

  private SessionActivity parkInZone101ForAnHour() throws Exception {
    ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
    enterZone(zone, "101");
    SpaceActivity space = next(zone, SpaceActivity.class);
    assertEquals("Enter your space number in 101 (Main Street)", text(space, R.id.spacePromptLabel));
    ((EditText) space.findViewById(R.id.spaceTextBox)).setText("007");
    space.findViewById(R.id.spaceNextButton).performClick();
    DurationShortcutActivity shortcuts = next(space, DurationShortcutActivity.class);
    assertEquals("Parking in 101 (Main Street), space 7", text(shortcuts, R.id.durationHeader));
    Button hour = shortcut(shortcuts, "1 hour");
    assertEquals("1 hour  " + DialogUtils.formatCents(235), hour.getText().toString());
    hour.performClick();
    return payByCard(next(shortcuts, PaymentMethodActivity.class));
  }

  /** The zone, the plate, the shortcut, zone cash: the zone cash screen once it has priced the parking. */
  private ZoneCashActivity zoneCashFor(String number, String plate, String shortcut) throws Exception {
    ZoneActivity zone = Robolectric.buildActivity(ZoneActivity.class).setup().get();
    enterZone(zone, number);
    LpnActivity lpn = next(zone, LpnActivity.class);
    ((EditText) lpn.findViewById(R.id.lpnTextBox)).setText(plate);
    lpn.findViewById(R.id.continueClick).performClick();
    DurationShortcutActivity shortcuts = next(lpn, DurationShortcutActivity.class);
    shortcut(shortcuts, shortcut).performClick();
    PaymentMethodActivity method = next(shortcuts, PaymentMethodActivity.class);
    method.findViewById(R.id.zoneCashButton).performClick();
    ZoneCashActivity zoneCash = next(method, ZoneCashActivity.class);
    idleUntil(() -> zoneCash.findViewById(R.id.zoneCashScroll).getVisibility() == View.VISIBLE);
    return zoneCash;
  }

  /** Checks the zone cash held (the screen's one row) to pay with. */
  private static ZoneCashActivity checkZoneCash(ZoneCashActivity zoneCash) {
    zoneCash.currentOffersView.getChildAt(0).findViewById(R.id.offerCheck).performClick();
    return zoneCash;
  }

  private int zoneCashBalance() throws Exception {
    return ApiClient.getZoneCashList(AppPrefs.getSessionToken(app), null, null).json.getJSONArray("data")
        .getJSONObject(0).getInt("currentbalance");
  }

  private SessionActivity payByCard(PaymentMethodActivity payment) throws Exception {
    payment.findViewById(R.id.ccButton).performClick();
    SessionActivity session = next(payment, SessionActivity.class);
    idleUntil(() -> SessionManager.getParkerEntries() != null
        && ((TextView) session.findViewById(R.id.zoneText)).getText().length() > 0);
    return session;
  }

  private static void enterZone(ZoneActivity zone, String number) {
    ((EditText) zone.findViewById(R.id.zoneTextBox)).setText(number);
    zone.findViewById(R.id.zoneNextButton).performClick();
  }

  /** The shortcut button whose label starts with the text, once the shortcuts are loaded. */
  private static Button shortcut(DurationShortcutActivity activity, String label) throws Exception {
    ViewGroup list = activity.findViewById(R.id.rateShortcutsView);
    idleUntil(() -> list.getChildCount() > 0);
    for (int i = 0; i < list.getChildCount(); i++) {
      Button button = (Button) list.getChildAt(i);
      if (button.getText().toString().startsWith(label)) return button;
    }
    throw new AssertionError("no shortcut " + label);
  }

  /** Waits for the activity to start the next screen, checks which, and creates it. */
  private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
    idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  private static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static long seconds(ParkerEntry entry) {
    return (DialogUtils.parseDate(entry.getEndTime()).getTime() - DialogUtils.parseDate(entry.getStartTime()).getTime()) / 1000;
  }

  private static AlertDialog showing(String message) throws Exception {
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    return ShadowAlertDialog.getLatestAlertDialog();
  }
}
