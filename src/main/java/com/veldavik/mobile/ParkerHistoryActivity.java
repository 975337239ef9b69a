package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.adapter.EntryAdapter;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkerEntry;
import com.veldavik.mobile.util.ParkerEntry2;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.i18n.Strings;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists parking history. From here the user can email a receipt, dispute or pay a ticket, and
 * cancel a still-active session while its countdown runs.
 */
public class ParkerHistoryActivity extends BaseActivity {
	
	ArrayList<ParkerEntry2> entries = new ArrayList<ParkerEntry2>();
	ParkerEntry2 selectedEntry;
	ArrayAdapter<ParkerEntry2> entryAdapter;
	
	int selectedIndex;
	
	int emailRequestCode = 325;
	
	private FrameLayout overlayView;
	
	ListView historyList;
	TextView emptyHistoryText;
	private TextView historyHeader;
	
	CountDownTimer countDownTimer;
	Button cancelSessionButton;	
	
	private ProgressDialog emailProgress;
	ProgressDialog cancelProgress;
	ProgressDialog historyProgress;
		
	AppConfig profile;
	
	/**
	 * List of active sessions
	 */
	ArrayList<ParkerEntry> sessions;
	
	/**
	 * {@code ParkerEntry} of the active session matching the selected history entry
	 */
	ParkerEntry selectedSession;
	
	private int remainingSeconds;
	
	private int millisPerSecond = 1000;
	
	@Override
	protected void onDestroy() {
		// Cancelled before teardown so onTick and onFinish no longer touch the cancel button.
		if (countDownTimer != null) {
			countDownTimer.cancel();
			countDownTimer = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_parker_history);
	    screenType = ScreenType.OTHER;

	    initHistoryScreen();
	}
	
	@Override
	public void onNavigateBack() {
		// Back first collapses an expanded entry. It finishes only when the list is empty or the
		// entry at selectedIndex is not selected.
		if (entries.size() > 0) {
			ParkerEntry2 selected = entries.get(selectedIndex);
			if (selected.selected) {
				selected.selected = false;
				entryAdapter.notifyDataSetChanged();
			} else {
				finish();
			}
		} else {
			finish();
		}
	}
	
	@Override
	public void onNavigateNext() {}

	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i("ParkerHistory", "result code = "+resultCode);
		// The email flag is read again because the launched screen may
		// have stored an address. If there is still none, the no-email dialog comes back.
		if ((requestCode == emailRequestCode) && (resultCode == RESULT_OK)) {
			boolean hasNow = AppPrefs.hasEmailAddress(this);
			if (hasNow) {
				sendReceipt();
			} else {
				showNoEmailDialog();
			}
		}
	}
	
	/****************************
	 * Interface methods
	 ****************************/
	
	//sets up the screen by launching the background tasks necessary to request data from server
	private void initHistoryScreen() {
		slidingEnabled = true;
		getSlidingMenu().setTouchModeAbove(1);
		
		//load the profile
		try {
    		// Any failure to read or parse the stored config falls back to a default AppConfig, so
    		// profile is never null below.
    		JSONObject json = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
    		profile = new AppConfig(json);
        } catch (Exception ex) {
        	ex.printStackTrace();
        	profile = new AppConfig();
        }
		
		//locate the overlay view
		overlayView = (FrameLayout) findViewById(R.id.swipe_overlay);
		Typeface overlayFont = DialogUtils.getLightCondensedTypeface(getApplicationContext());
		TextView overlayText = (TextView) this.findViewById(R.id.overlay_text);
		overlayText.setTypeface(overlayFont);
		
		//locate UI elements
		emptyHistoryText = (TextView) findViewById(R.id.no_parker_history);
		historyList = (ListView) findViewById(R.id.parker_history_list);
		historyHeader = (TextView) findViewById(R.id.viewHeader);
		historyList.setOnItemClickListener(itemClickListener); //is defined below
		
		//setup progress dialogs
		cancelProgress = DialogUtils.createProgressDialog(this, Strings.get(R.string.ph_cancel_parking));
		emailProgress = DialogUtils.createProgressDialog(this, Strings.get(R.string.ph_emailing_receipt) + "...");
		historyProgress = DialogUtils.createProgressDialog(this, Strings.get(R.string.ph_retrieving_history));
		
		// Shown before the fetch thread starts so it is already up when results come back.
		historyProgress.show();
		
		if (profile.isTransitEnabled()) {
			historyHeader.setText(Strings.get(R.string.transit_rider_history));
		} else {
			historyHeader.setText(Strings.get(R.string.ph_window_title));
		}
		
		new Thread(new FetchHistoryRunnable(this)).start();
		
		updateOverlay();
	}
	
	/**
	 * Updates the overlay depending on if the user has previously seen it
	 */
	private void updateOverlay() {
		Logger.log("showing overlay");
		// The overlay keeps appearing until onOverlayClicked records it as seen. onHelpClick
		// reopens it without touching that flag.
		if (!Boolean.valueOf(AppPrefs.isOverlayDismissed(this))) {
			overlayView.setVisibility(View.VISIBLE);
			overlayView.bringToFront();
		} else {
			overlayView.setVisibility(View.GONE);
		}
	}
	
	final void receiveReceiptResult(ApiResponse result) {
		// Posts to the UI thread so this can be called from the sending thread.
		runOnUiThread(new ReceiptResultRunnable(this, result));
	}
	
	/**
	 * Handles the click event for the button to send a receipt via email
	 * @param v - {@code View} that initiated the event
	 */
	public void onEmailReceptClick(View v) {
		boolean hasEmailAddress = AppPrefs.hasEmailAddress(this);
		if (hasEmailAddress) {
			sendReceipt();
		} else {
			showNoEmailDialog();
		}
	}
	
	/**
	 * Displays the dialog that informs the user that no email address has been entered yet
	 */
	private void showNoEmailDialog() {
		DialogUtils.showIconDialog(this, android.R.drawable.ic_menu_help, Strings.get(R.string.ph_no_email_title), Strings.get(R.string.ph_no_email_message), true, new NoEmailListener(this));
	}
	
	/**
	 * The dialog is shown before the thread starts so it is already up when the result is handled.
	 */
	private void sendReceipt() {
		emailProgress.show();
		new Thread(new SendReceiptRunnable(this)).start();
	}
	
	/**
	 * Handles the response from the server that was returned after sending a receipt via email
	 * @param result - {@code ApiResponse} containing the result from the server
	 */
	protected void handleReceiptResult(ApiResponse result) {
		try {
			if (emailProgress != null && emailProgress.isShowing()) {
				emailProgress.dismiss();
			}
		} catch (Exception ex) {}
		
		JSONObject response = result.json;
		if (response != null) {
			try {
				if (response.getInt("status") == 200) {
					DialogUtils.showAlert(ParkerHistoryActivity.this, Strings.get(R.string.ph_receipt_sent_title), String.format(Strings.get(R.string.ph_receipt_sent_message), response.getString("email"), Strings.get(R.string.company_name)));
				} else {
					// A missing errorcode throws JSONException and ends in the error dialog. 706
					// gets the invalid-address toast and every other code the generic one.
					if (response.getInt("errorcode") == 706) {
						DialogUtils.showToast(this, Strings.get(R.string.ph_email_error_invalid), Toast.LENGTH_SHORT);
					} else {
						DialogUtils.showToast(this, Strings.get(R.string.ph_email_error_message), Toast.LENGTH_SHORT);
					}
				}
			} catch (JSONException ex) {
				DialogUtils.showErrorDialog(this);
			}
		} else {
			DialogUtils.showErrorDialog(this);
		}
	}
	
	/**
	 * OnItemClickListener for a ParkerEntry2 object
	 */
	AdapterView.OnItemClickListener itemClickListener =
			new EntryClickListener(this);
	
	public void onDisputeTicketClick(View v) {
		Bundle options = new Bundle();
		// Requires selectedEntry to be non-null.
		options.putString("parkerentryid", selectedEntry.getParkerEntryId());
		Intent dispute = new Intent(this, ParkerDisputeActivity.class);
		dispute.putExtras(options);
		startActivity(dispute);
	}
	
	public void onPayTicketClick(View v) {
		Bundle options = new Bundle();
		options.putString("parkerentryid", selectedEntry.getParkerEntryId());
		Intent payment = new Intent(this, PayTicketActivity.class);
		payment.putExtras(options);
		startActivity(payment);
	}
	
	/**
	 * Launches a thread to fetch the list of active sessions from the server
	 */
	protected void loadSessions() {
		new Thread(new FetchSessionsRunnable(this)).start();
	}
	
	/**
	 * Receives the result from the cancel parking request and displays the appropriate message
	 * @param result - {@code ApiResponse} containing the result from the server
	 */
	protected void receiveCancelResult(ApiResponse result) {
		runOnUiThread(new CancelResultRunnable(this, result));
	}
	
	/**
	 * Checks if the parking for the selected {@link ParkerEntry2} is still currently active
	 */
	final void loadActiveSession() {
		// Matches by numeric id, so parseInt throws if the entry id is not an integer. Only the
		// first matching session is used.
		sessions = SessionManager.getParkerEntries();
		if (sessions != null) {
			for (ParkerEntry entry: sessions) {
				if ((entry.getId() == Integer.parseInt(selectedEntry.getParkerEntryId()))) {
					int pos = ((EntryAdapter) entryAdapter).getPositionForEntry(selectedEntry.getParkerEntryId());
					View view = (View) historyList.getChildAt(pos - historyList.getFirstVisiblePosition());
					cancelSessionButton = (Button) view.findViewById(R.id.cancel_session);
					cancelSessionButton.setText(Strings.get(R.string.ph_cancel_session));
					// The countdown runs only while elapsed does not exceed total and the entry
					// allows cancelling. Seconds become milliseconds: total 3600 and elapsed 3000
					// give 600 s, so 600000 ms.
					if ((entry.getElapsed() <= entry.getTotal()) && selectedEntry.getPermissions().canCancel()) {
						selectedSession = entry;
						cancelSessionButton.setVisibility(View.VISIBLE);
						remainingSeconds = entry.getTotal() - entry.getElapsed();
						startCountdown(remainingSeconds*millisPerSecond);
					} else {
						cancelSessionButton.setVisibility(View.GONE);
					}
					break;
				}
			}
		}
	}
	
	public void startCountdown(int milliseconds) {
		// Only one timer runs at a time. A new countdown replaces the old one.
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
		
		countDownTimer = new CountDownTimer(milliseconds, millisPerSecond) {
			@Override
			public void onTick(long millisUntilFinished) {
				updateCountdownText(millisUntilFinished);
			}
			
			@Override
			public void onFinish() {
				// The button hides when time runs out, because cancelling is offered only within
				// the paid period.
				cancelSessionButton.setVisibility(View.GONE);
			}
		};
		countDownTimer.start();
	}
	
	/**
	 * Takes milliseconds remaining and formats them as mm:ss. Minutes do not wrap at 60, so 3725000 ms
	 * gives 62 minutes 5 seconds and shows "62:05".
	 */
	private void updateCountdownText(long totalSeconds) {
		int seconds = (int) ((totalSeconds / millisPerSecond) % 60);
		int minutes = (int) (totalSeconds / (millisPerSecond * 60));
		
		String str_seconds = "";
		String str_minutes = "";
		
		// Pads to two digits, so 5 becomes "05".
		if (seconds >= 10) {
			str_seconds += seconds;
		} else {
			str_seconds += "0" + seconds;
		}
		
		if (minutes >= 10) {
			str_minutes += minutes;
		} else {
			str_minutes += "0" + minutes;
		}
		
		Log.i("ParkerHistory", minutes+":"+seconds);
		String buttonText = Strings.get(R.string.ph_cancel_session)+" "+str_minutes+":"+str_seconds;
		cancelSessionButton.setText(buttonText);
	}
	
	/**
	 * Handles the click event for the button to cancel a session
	 * @param v - {@code View} that initiated the event
	 */
	public void onCancelSession(View v) {
		DialogUtils.showOptionDialog(this, Strings.get(R.string.sa_parking_cancelled_confirm_title), Strings.get(R.string.sa_parking_cancelled_confirm_message), true, new CancelSessionConfirmListener(this), new CancelSessionDismissListener(this));
	}
	
	protected void cancelParking() {
		cancelProgress.show();
		new Thread(new CancelParkingRunnable(this)).start();
	}
	
	/**
	 * Handles the result from the server to the cancel parking request
	 * @param result - {@code ApiResponse} representing the result from the server
	 */
	protected void handleCancelResult(ApiResponse result) {
		// A non-200 status shows the failure dialog. A JSONException shows the
		// technical-difficulties dialog. A null body shows the generic error dialog.
		JSONObject response = result.json;
		if (response != null) {
			try {
				if (response.getInt("status") == 200) {
					DialogUtils.showActionDialog(this, Strings.get(R.string.ph_cancel_parking_success_title), Strings.get(R.string.ph_cancel_parking_success_message), true, new CancelSuccessListener(this));
				} else {
					DialogUtils.showActionDialog(this, Strings.get(R.string.zcp_startparking_error_title), Strings.get(R.string.ph_cancel_parking_failure_message), true, new CancelFailureListener(this));
				}
			} catch (JSONException ex) {
				DialogUtils.showActionDialog(this, Strings.get(R.string.technical_difficulties_title), Strings.get(R.string.technical_difficulties), true, new TechnicalErrorListener(this));
			}
		} else {
			DialogUtils.showErrorDialog(this);
		}	
	}
	
	public void onOverlayClicked(View v) {
		v.setVisibility(View.GONE);
		AppPrefs.setOverlayDismissed(this, true);
	}
	
	public void onHelpClick(View v) {
		overlayView.setVisibility(View.VISIBLE);
		overlayView.bringToFront();
	}
	
	/*****************
	 * Helper Methods
	 *----------------
	 *****************/
	
	@Override
	public void clearDialogs() {
		// Cleared together so later null checks see no stale dialog.
		historyProgress = null;
		emailProgress = null;
		cancelProgress = null;
	}
}
