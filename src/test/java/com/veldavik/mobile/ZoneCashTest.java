package com.veldavik.mobile;

import static com.veldavik.mobile.OlderAppRun.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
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
 * The older app's zone cash on the backend stand-in: the parker 5551234567 holds $20.00 of
 * Downtown Zone Cash (offer 11, sold for $10, $20 or $50) bought with the VISA 4242 on file.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoneCashTest {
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

  /** The list shows each offer held with its balance. */
  @Test
  public void listShowsZoneCashBalances() throws Exception {
    ZoneCashListActivity list = Robolectric.buildActivity(ZoneCashListActivity.class).setup().get();

    View row = row(list);
    assertEquals("Downtown Zone Cash", text(row, R.id.offerName));
    assertEquals("Balance: $20.00", text(row, R.id.offerBalance));
    assertEquals(View.GONE, list.findViewById(R.id.no_offers).getVisibility());
  }

  /** $50 bought on the purchase screen is charged to the card on file and raises the balance to $70. */
  @Test
  public void purchaseRaisesTheBalance() throws Exception {
    ZoneCashPurchaseActivity purchase = purchaseScreen();
    select(purchase.findViewById(R.id.purchaseAmountSpinner), "$50.00");
    select(purchase.findViewById(R.id.rechargeAmountSpinner), "$10.00");
    purchase.findViewById(R.id.btnOfferAccept).performClick();
    confirm();

    next(purchase, ZoneActivity.class);
    JSONObject held = heldOffer();
    assertEquals(7000, held.getInt("currentbalance"));
    assertEquals(1000, held.getInt("rechargeamount"));
    assertTrue(held.getBoolean("autorecharge"));
  }

  /** The history, opened from the list's row, shows the purchase (newest first) and the balance. */
  @Test
  public void historyShowsThePurchase() throws Exception {
    assertEquals(200, ApiClient.purchaseZoneCash(AppPrefs.getSessionToken(app), "11", 1000, 0, null)
        .json.getInt("status"));
    ZoneCashListActivity list = Robolectric.buildActivity(ZoneCashListActivity.class).setup().get();
    row(list).findViewById(R.id.offerHistory).performClick();

    ZoneCashHistoryActivity history = next(list, ZoneCashHistoryActivity.class);
    ListView lines = history.findViewById(R.id.zone_cash_history_list);
    idleUntil(() -> lines.getAdapter() != null);
    assertEquals("Downtown Zone Cash", ((TextView) history.findViewById(R.id.zoneCashNameText)).getText().toString());
    assertEquals("$30.00", ((TextView) history.findViewById(R.id.currentBalText)).getText().toString());
    assertEquals(2, lines.getAdapter().getCount());
    assertTrue(lines.getAdapter().getItem(0).toString().contains("Purchase  $10.00"));
    assertTrue(lines.getAdapter().getItem(1).toString().contains("Purchase  $20.00"));

    lines.performItemClick(null, 0, 0);
    assertTrue(lines.getAdapter().getItem(0).toString().endsWith("$30.00  VISA 4242"));
    history.onNavigateBack();
    assertTrue(!lines.getAdapter().getItem(0).toString().contains("VISA"));
  }

  /** An auto-recharge amount picked on a row is saved; Renew then buys that amount again. */
  @Test
  public void rowRechargeAndRenew() throws Exception {
    ZoneCashListActivity list = Robolectric.buildActivity(ZoneCashListActivity.class).setup().get();
    select(row(list).findViewById(R.id.offerRechargeSpinner), "$20.00");
    // The app takes the new amount only when its answer is handled, as the saving dialog closes.
    idleUntil(() -> backend.log.contains("POST /setautorecharge -> 200") && !list.offersDialog.isShowing());
    assertEquals(2000, heldOffer().getInt("rechargeamount"));

    row(list).findViewById(R.id.offerRenew).performClick();
    confirm();
    idleUntil(() -> backend.log.contains("POST /purchasezonecash -> 200"));
    idleUntil(() -> list.zoneCashList.getChildCount() > 0
        && "Balance: $40.00".equals(text(list.zoneCashList.getChildAt(0), R.id.offerBalance)));
  }

  /** A card past its expiry month is declined: the parker is sent to add a card, the balance stays. */
  @Test
  public void expiredCardIsRefused() throws Exception {
    String hash = ApiClient.tokenizeCard("4000056655665556").json.getJSONObject("data").getString("cardhash");
    assertEquals(200, ApiClient.saveCard(AppPrefs.getSessionToken(app), hash, "01", "2020", "visa", "5556",
        "94105", "Pat Driver", null, null, null, null, false, null, null).json.getInt("status"));

    ZoneCashPurchaseActivity purchase = purchaseScreen();
    purchase.findViewById(R.id.btnOfferAccept).performClick();
    confirm();

    next(purchase, PaymentActivity.class);
    assertTrue(backend.log.contains("POST /purchasezonecash -> 400"));
    assertEquals(2000, heldOffer().getInt("currentbalance"));
  }

  private ZoneCashPurchaseActivity purchaseScreen() throws Exception {
    ZoneCashPurchaseActivity purchase = Robolectric.buildActivity(ZoneCashPurchaseActivity.class).setup().get();
    Spinner amounts = purchase.findViewById(R.id.purchaseAmountSpinner);
    idleUntil(() -> amounts.getAdapter() != null && purchase.buyAmountCents != null
        && purchase.rechargeAmountCents != null);
    return purchase;
  }

  /** The first row of the zone cash list, once loaded. */
  private static View row(ZoneCashListActivity list) throws Exception {
    idleUntil(() -> list.zoneCashList.getChildCount() > 0);
    return list.zoneCashList.getChildAt(0);
  }

  private static void select(Spinner spinner, String label) throws Exception {
    for (int i = 0; i < spinner.getCount(); i++)
      if (spinner.getItemAtPosition(i).toString().equals(label)) spinner.setSelection(i);
    idleUntil(() -> label.equals(spinner.getSelectedItem().toString()));
  }

  /** Presses OK on the confirmation dialog. */
  private static void confirm() throws Exception {
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  private JSONObject heldOffer() throws Exception {
    return ApiClient.getZoneCashList(AppPrefs.getSessionToken(app), null, null).json.getJSONArray("data")
        .getJSONObject(0);
  }

  private static String text(View row, int id) {
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** Waits for the activity to start the next screen, checks which, and creates it. */
  private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
    idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }
}
