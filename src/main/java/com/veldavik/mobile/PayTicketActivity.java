/*
 * Handles ticket payment as a lookup followed by a pay request. onSendButtonClick stores the
 * entered number in citationNumber and starts PaymentRunnable on a new thread behind a progress
 * dialog. handlePaymentResult turns the lookup reply into a confirmation showing the ticket number
 * and amount due, and handlePayResult turns the payment reply into a success dialog. Both handlers
 * dismiss the progress dialog first and map the four error codes to a title and message the same
 * way.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for the user to pay for a parking ticket
 *
 */
public class PayTicketActivity extends BaseActivity {

	/**
	 * Kept as a field because onSendButtonClick reads its text; set in initViews.
	 */
	private EditText citationField;
	ProgressDialog progressDialog;

	/**
	 * Read from the "parkerentryid" extra; null when it is missing.
	 */
	String parkerEntryId;	

	/**
	 * Saved at submit time and read back by handlePaymentResult to echo the number in the
	 * confirmation text.
	 */
	String citationNumber;
	String paymentMessage;

	/**
	 * The reply's "errorcode" is read with getString and compared with equals, so it must match
	 * these texts exactly.
	 */
	public static final String ERROR_NOT_FOUND = "1101";
	public static final String ERROR_NOT_PAYABLE = "1102";
	public static final String ERROR_EXPIRED = "1103";
	public static final String ERROR_ALREADY_PAID = "1104";

	/*****************************
	 * Lifecycle methods
	 *****************************/

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_ticket);
		setupUI(findViewById(R.id.parent));
		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onNavigateBack() {
		finish();
	}

	@Override
	public void onNavigateNext() {}


	/*****************************
	 * Handlers
	 *****************************/

	public void onBackButtonClick(View v) {
		onNavigateBack();
	}

	/******************************
	 * Interface methods
	 ******************************/

	/**
	 * Initializes the screen elements
	 */
	private void initViews() {
		Bundle args = getIntent().getExtras();
		if (args != null && args.containsKey("parkerentryid")) {
			parkerEntryId = args.getString("parkerentryid");
		}

		citationField = (EditText) findViewById(R.id.citationNumberTextBox);

		//setup the progress dialog
		progressDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.pt_verifying_ticket) + "...");

		// Looks up the same view id as the citationField field, so the hint lands on the view that
		// field holds.
		EditText citationField = (EditText) findViewById(R.id.citationNumberTextBox);
		citationField.setHint(Strings.get(R.string.pt_ticket_number_text));

		Button payButton = (Button) findViewById(R.id.pay_ticket_btn);
		payButton.setText(Strings.get(R.string.ph_pay_ticket));
	}


	public void onSendButtonClick(View v) {
		citationNumber = citationField.getText().toString();
		// Only emptiness is checked; whitespace-only input passes and goes to the server.
		Boolean errors = (citationNumber.length() <= 0);

		if (errors) {
			DialogUtils.showToast(this, Strings.get(R.string.pt_empty_message), Toast.LENGTH_SHORT);
		} else {
			progressDialog.show();
			Thread payThread = new Thread(new PaymentRunnable(this));
			payThread.start();
		}
	}

	/**
	 * Receives the result from the pay ticket lookup request so that we can 
	 * get the amount due before we make a payment request.
	 * @param result - {@code ApiResponse} containing the result from the server
	 */
	protected void handlePaymentResult(ApiResponse result) {
		dismissProgress();

		JSONObject response = result.json;
		if (response != null) {
			try {
				if (response.getInt("status") == 200) {
					JSONObject data = new JSONObject(response.getString("data"));
					// Example: citation ABC123 gives the ticket label, a space, ABC123 and a
					// newline, followed by the amount label, a space, the formatted amount and a
					// newline.
					String ticketLine = Strings.get(R.string.pt_ticket_number) + " " + citationNumber + "\n";
					// optInt gives 0 when amountincents is missing or not numeric, so the
					// confirmation then shows a zero amount rather than failing.
					String amount = DialogUtils.formatCents(data.optInt("amountincents"));
					showPaymentConfirmation(ticketLine + Strings.get(R.string.pt_ticket_amount) + " " + amount + "\n");
				} else {
					String title = "";
					String message = "";
					String error = response.getString("errorcode");
					if (error.equals(ERROR_NOT_FOUND)) {
						title = Strings.get(R.string.pt_not_found_title);
						message = Strings.get(R.string.pt_not_found_message);
					} else if (error.equals(ERROR_NOT_PAYABLE)) {
						title = Strings.get(R.string.pt_not_payable_title);
						message = Strings.get(R.string.pt_not_payable_message);
					} else if (error.equals(ERROR_EXPIRED)) {
						title = Strings.get(R.string.pt_expired_title);
						message = Strings.get(R.string.pt_expired_message);
					} else if (error.equals(ERROR_ALREADY_PAID)) {
						title = Strings.get(R.string.pt_already_paid_title);
						message = Strings.get(R.string.pt_already_paid_message);
					}
					// A code outside the four constants leaves title and message as empty strings,
					// and the dialog is still shown with them.
					DialogUtils.showActionDialog(this, title, message, true, new PaymentErrorListener(this));
				}
			} catch (JSONException ex) {
				DialogUtils.showErrorDialog(this);
			}
		} else {
			DialogUtils.showErrorDialog(this);
		}
	}

	private void showPaymentConfirmation(String message) {
		// The OK action is delegated to ConfirmationOkListener, which gets this activity.
		ConfirmDialog dialog = new ConfirmDialog(this, 
				0, 
				Strings.get(R.string.pt_confirmation_title), 
				message, 
				new ConfirmationOkListener(this),
				null);
		dialog.setPositiveText(Strings.get(R.string.pt_ok_confirmation));
		dialog.show();
	}

	/**
	 * Receives the result from the pay ticket request and displays a success or error as necessary
	 * @param result - {@code ApiResponse} containing the result from the server
	 */
	protected void handlePayResult(ApiResponse result) {
		dismissProgress();

		JSONObject response = result.json;
		if (response != null) {
			try {
				if (response.getInt("status") == 200) {
					DialogUtils.showOptionDialog(this, 
							Strings.get(R.string.pt_success_title), 
							Strings.get(R.string.pt_success_message), 
							true, 
							new PaySuccessListener(this), 
							new PaySuccessCancelListener(this));
				} else {
					String title = "";
					String message = "";
					String error = response.getString("errorcode");
					// Same code-to-text mapping as handlePaymentResult, but the dialog gets
					// PayErrorListener instead.
					if (error.equals(ERROR_NOT_FOUND)) {
						title = Strings.get(R.string.pt_not_found_title);
						message = Strings.get(R.string.pt_not_found_message);
					} else if (error.equals(ERROR_NOT_PAYABLE)) {
						title = Strings.get(R.string.pt_not_payable_title);
						message = Strings.get(R.string.pt_not_payable_message);
					} else if (error.equals(ERROR_EXPIRED)) {
						title = Strings.get(R.string.pt_expired_title);
						message = Strings.get(R.string.pt_expired_message);
					} else if (error.equals(ERROR_ALREADY_PAID)) {
						title = Strings.get(R.string.pt_already_paid_title);
						message = Strings.get(R.string.pt_already_paid_message);
					}
					DialogUtils.showActionDialog(this, title, message, true, new PayErrorListener(this));
				}
			} catch (JSONException ex) {
				DialogUtils.showErrorDialog(this);
			}
		} else {
			DialogUtils.showErrorDialog(this);
		}
	}

	/**
	 * Shared by both handlers; the null check covers clearDialogs having cleared the field, and
	 * any exception thrown by dismiss is ignored so result handling still runs.
	 */
	private void dismissProgress() {
		try {
			if ((progressDialog != null) && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
		} catch (Exception ex) {}
	}

	/*******************
	 * Helper Methods
	 *-----------------
	 ******************/

	@Override
	public void clearDialogs() {
		// Dropping the reference is why dismissProgress checks for null.
		progressDialog = null;
	}
}
