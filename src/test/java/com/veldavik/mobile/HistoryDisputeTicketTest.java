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
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import backend.Backend;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.ParkerSession;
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
import org.robolectric.shadows.ShadowToast;

/**
 * The older app's parking history on the backend stand-in, for the signed-in parker with a card
 * and an email address on file who parked with plate 8XYZ123 in zone 202 for an hour: the
 * history, its receipt and cancel actions, disputing a ticket and paying one.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryDisputeTicketTest {
  private Backend backend;
  private Application app;
  private String parkerEntryId;

  @Before
  public void signInAndPark() throws Exception {
    backend = Backend.start();
    app = RuntimeEnvironment.getApplication();
    OlderAppRun.signInWithCard(app, backend.url());
    AppPrefs.setHasEmailAddress(app, true);
    JSONObject settings = new JSONObject(AppPrefs.getOperatorSettingsJson(app));
    settings.put("dispute", true);
    AppPrefs.setOperatorSettingsJson(app, settings.toString());
    // As the park flow's session screen starts it: zone 202 (by plate), one hour, card.
    SessionManager.setSelectedZone(new ParkerSession(ApiClient.verifyZone("202").json.getJSONObject("data")));
    SessionManager.setLpn("8XYZ123");
    SessionManager.setDuration(3600);
    SessionManager.setEndTime(null);
    SessionManager.setBillingTypeId("1");
    parkerEntryId = ApiClient.startParkingSession().json.getJSONObject("data").getString("parkerentryid");
  }

  @After
  public void stopBackend() {
    backend.stop();
  }

  /** Help's dispute section leads to the history, which lists the parking the parker started. */
  @Test
  public void parkedSessionShowsInHistory() throws Exception {
    HelpActivity help = Robolectric.buildActivity(HelpActivity.class).setup().get();
    help.findViewById(R.id.dispute_ticket_btn).performClick();
    showing(app.getString(R.string.ha_dispute_process_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    ParkerHistoryActivity history = next(help, ParkerHistoryActivity.class);

    View row = row(history);
    assertEquals("202 Harbour Lot - 8XYZ123", text(row, R.id.historyZoneText));
    assertEquals(DialogUtils.formatCents(150 + 35), text(row, R.id.historyAmountText));
    assertEquals(app.getString(R.string.ph_window_title), ((TextView) history.findViewById(R.id.viewHeader)).getText().toString());
    assertEquals(View.GONE, history.findViewById(R.id.no_parker_history).getVisibility());
  }

  /**
   * A tap on the running parking offers cancelling it with a countdown of its time left; the
   * server ends it, and the history fetched again no longer offers it. Back collapses the row
   * first, then closes the screen.
   */
  @Test
  public void runningParkingIsCancelled() throws Exception {
    ParkerHistoryActivity history = Robolectric.buildActivity(ParkerHistoryActivity.class).setup().get();
    row(history);
    tap(history, 0);
    idleUntil(() -> history.cancelSessionButton != null && history.cancelSessionButton.getVisibility() == View.VISIBLE
        && history.cancelSessionButton.getText().toString().matches(".* \\d\\d:\\d\\d"));
    assertTrue(history.cancelSessionButton.getText().toString().startsWith(app.getString(R.string.ph_cancel_session)));

    history.cancelSessionButton.performClick();
    showing(app.getString(R.string.sa_parking_cancelled_confirm_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    showing(app.getString(R.string.ph_cancel_parking_success_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleUntil(() -> backend.log.stream().filter(l -> l.equals("GET /getparkerhistory -> 200")).count() == 2
        && !history.entries.isEmpty() && !history.entries.get(0).getPermissions().canCancel());
    assertEquals(302, ApiClient.getSession().json.getInt("status"));

    tap(history, 0);
    history.onBackPressed();
    assertFalse(history.isFinishing());
    history.onBackPressed();
    assertTrue(history.isFinishing());
  }

  /**
   * The receipt goes to the address on file. Without one on file, the profile opens to take one
   * and, saved, the receipt is sent.
   */
  @Test
  public void receiptIsEmailed() throws Exception {
    ParkerHistoryActivity history = Robolectric.buildActivity(ParkerHistoryActivity.class).setup().get();
    View row = row(history);
    tap(history, 0);
    row.findViewById(R.id.emailReceiptButton).performClick();
    showing(String.format(app.getString(R.string.ph_receipt_sent_message), "driver@example.com", "Veldavik"));

    AppPrefs.setHasEmailAddress(app, false);
    row.findViewById(R.id.emailReceiptButton).performClick();
    showing(app.getString(R.string.ph_no_email_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleUntil(() -> shadowOf(history).peekNextStartedActivityForResult() != null);
    Intent profile = shadowOf(history).getNextStartedActivityForResult().intent;
    assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    assertTrue(AppPrefs.isProfileUpdatePending(app));

    AppPrefs.setHasEmailAddress(app, true);
    shadowOf(history).receiveResult(profile, Activity.RESULT_OK, null);
    idleUntil(() -> backend.log.stream().filter(l -> l.equals("POST /emailreceipt -> 200")).count() == 2);
  }

  /**
   * A dispute needs the citation number, and an email address when none is on file; sent, the
   * server keeps it (and the address), and refuses a second one for the same ticket.
   */
  @Test
  public void disputeIsReceived() throws Exception {
    AppPrefs.setHasEmailAddress(app, false);
    ParkerHistoryActivity history = Robolectric.buildActivity(ParkerHistoryActivity.class).setup().get();
    View row = row(history);
    tap(history, 0);
    row.findViewById(R.id.disputeTicketButton).performClick();
    ParkerDisputeActivity dispute = next(history, ParkerDisputeActivity.class);
    assertEquals(parkerEntryId, dispute.parkerEntryId);
    assertEquals(View.VISIBLE, dispute.findViewById(R.id.emailView).getVisibility());

    ((EditText) dispute.findViewById(R.id.citationNumberTextBox)).setText("C1001");
    ((EditText) dispute.findViewById(R.id.commentsTextBox)).setText("I had paid until noon.");
    dispute.findViewById(R.id.submit_dispute_btn).performClick();
    idleUntil(() -> app.getString(R.string.pd_no_data).equals(ShadowToast.getTextOfLatestToast()));
    assertFalse(backend.log.toString().contains("POST /disputeticket"));

    ((EditText) dispute.findViewById(R.id.emailTextBox)).setText("ada@example.com");
    dispute.findViewById(R.id.submit_dispute_btn).performClick();
    showing(app.getString(R.string.ph_dispute_ticket_message)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
    assertTrue(AppPrefs.hasEmailAddress(app));
    assertEquals("ada@example.com", ApiClient.getProfile().json.getJSONObject("data").getString("emailaddress"));

    dispute.findViewById(R.id.submit_dispute_btn).performClick();
    showing(app.getString(R.string.ph_dispute_already_submitted_message));
    assertTrue(backend.log.contains("POST /disputeticket -> 409"));
  }

  /** A ticket looked up shows its amount; accepted, it is paid with the card on file and the screen goes back. */
  @Test
  public void ticketIsPaid() throws Exception {
    ParkerHistoryActivity history = Robolectric.buildActivity(ParkerHistoryActivity.class).setup().get();
    View row = row(history);
    tap(history, 0);
    row.findViewById(R.id.payTicketButton).performClick();
    PayTicketActivity pay = next(history, PayTicketActivity.class);

    pay.findViewById(R.id.pay_ticket_btn).performClick();
    idleUntil(() -> app.getString(R.string.pt_empty_message).equals(ShadowToast.getTextOfLatestToast()));
    ((EditText) pay.findViewById(R.id.citationNumberTextBox)).setText("C1001");
    pay.findViewById(R.id.pay_ticket_btn).performClick();
    showing(app.getString(R.string.pt_ticket_number) + " C1001\n" + app.getString(R.string.pt_ticket_amount) + " "
        + DialogUtils.formatCents(4500) + "\n").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    showing(app.getString(R.string.pt_success_message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    idleUntil(pay::isFinishing);
    assertTrue(backend.log.contains("POST /payticket -> 200"));
  }

  /** Tickets the server won't take: unknown, past due, paid, under dispute; each says why. */
  @Test
  public void unpayableTicketsSayWhy() throws Exception {
    PayTicketActivity pay = Robolectric.buildActivity(PayTicketActivity.class,
        new Intent(app, PayTicketActivity.class).putExtra("parkerentryid", parkerEntryId)).setup().get();
    lookUp(pay, "C9999", R.string.pt_not_found_message);
    lookUp(pay, "C1002", R.string.pt_expired_message);

    ApiClient.payTicket(parkerEntryId, "C1001");
    lookUp(pay, "C1001", R.string.pt_already_paid_message);
    ApiClient.disputeTicket(parkerEntryId, "C1003", "", "Not my car.");
    lookUp(pay, "C1003", R.string.pt_not_payable_message);
  }

  private void lookUp(PayTicketActivity pay, String citation, int message) throws Exception {
    ((EditText) pay.findViewById(R.id.citationNumberTextBox)).setText(citation);
    pay.findViewById(R.id.pay_ticket_btn).performClick();
    showing(app.getString(message)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
  }

  /** The first row of the history, once fetched and laid out. */
  private static View row(ParkerHistoryActivity history) throws Exception {
    ListView list = history.findViewById(R.id.parker_history_list);
    idleUntil(() -> list.getChildCount() > 0);
    return list.getChildAt(0);
  }

  private static void tap(ParkerHistoryActivity history, int position) {
    ListView list = history.findViewById(R.id.parker_history_list);
    list.performItemClick(list.getChildAt(position), position, position);
  }

  /** Waits for the activity to start the next screen, checks which, and creates it. */
  private static <T extends Activity> T next(Activity from, Class<T> screen) throws Exception {
    idleUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(screen.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(screen, intent).setup().get();
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  private static AlertDialog showing(String message) throws Exception {
    idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
        && ShadowAlertDialog.getLatestAlertDialog().isShowing()
        && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    return ShadowAlertDialog.getLatestAlertDialog();
  }
}
