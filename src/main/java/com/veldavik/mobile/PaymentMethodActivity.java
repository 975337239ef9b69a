/*
 * Lets the user pick how to pay for a new parking purchase or for extending an existing parking
 * entry. onCreate reads the extension extras before initViews, because applyPaymentConfig can
 * auto-click a method and the click handlers depend on extendParking and amount. Config status
 * decides which buttons are enabled, shown greyed out or hidden. Zone cash and validation hand off
 * to their own activities and carry the extension extras with them. Credit card and PayPal either
 * call durationRequest.startPayment for a new purchase or post directly on a background thread for
 * an extension. onActivityResult repeats the remembered choice after a card or PayPal setup
 * returns.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.DurationRequest;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkerSession;
import com.veldavik.mobile.util.SessionManager;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethodActivity extends BaseActivity {
	/**
	 * Stays null unless the extension intent carries "exitTime", and in that case it is not
	 * forwarded to the next screen.
	 */
	Date exitTime;
	private DurationRequest durationRequest;
	private ParkerSession parkerSession;

	private Button ccButton, paypalButton, validationButton, zoneCashButton;
	private TextView zoneCashDescriptionText, ccDescriptionText, validationDescriptionText, paypalDescriptionText,
			zoneCashDisabledText, ccDisabledText, validationDisabledText, paypalDisabledText;

	// Selected payment method
	private static final int PAY_ZONE_CASH = 1, PAY_CREDIT_CARD = 2, PAY_PAYPAL = 3;
	/**
	 * Stays 0 until a handler sets it. applyPaymentConfig reads it to keep the chosen button
	 * disabled, and onActivityResult reads it to repeat the choice.
	 */
	private int selectedPayment;

	// Extend parking
	private boolean extendParking = false;
	/**
	 * Sent unchanged as "amountincents" by submitPayment and forwarded as "amount" to the zone
	 * cash and validation screens.
	 */
	private int amount;
	int duration, parkerEntryId;
	private String zoneNumber;
	ProgressDialog extendProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("PaymentMethodActivity onCreate Called");
		setContentView(R.layout.activity_payment_method);
		setupUI(findViewById(R.id.parent));

		Intent i = getIntent();
		// Only the presence of the key switches to extension mode; its value is never read.
		// Missing numeric extras default to 0 and a missing zone number stays null.
		if (i.hasExtra("extendParking")) {
			extendParking = true;
			amount = i.getIntExtra("amount", 0);
			duration = i.getIntExtra("duration", 0);
			parkerEntryId = i.getIntExtra("parkerentryid", 0);
			zoneNumber = i.getStringExtra("zonenumber");
			if (i.hasExtra("exitTime")) {
				exitTime = new Date();
				// The extra holds epoch milliseconds. The -1 default is only reached if the key is
				// present but not a long.
				exitTime.setTime(i.getLongExtra("exitTime", -1));
			}
		}

		// Must run after the extras are read, since auto-selection inside initViews may
		// immediately call a payment handler.
		initViews();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (durationRequest != null) {
			// Hands this activity to the request again each time the screen returns to the
			// foreground.
			durationRequest.attach(this, this);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onNavigateBack() {
		// An extension simply closes. A new purchase reopens DurationShortcutActivity with
		// "navBack" set before closing.
		if (extendParking) {
			finish();
		} else {
			Intent i = new Intent(this, DurationShortcutActivity.class);
			i.putExtra("navBack", true);
			startActivity(i);
			finish();
		}
	}

	@Override
	public void onNavigateNext() {
	}

	@SuppressWarnings("unused")
	public void onHelpClick(View view) {

	}

	public void onBackButtonClick(View view) {
		onNavigateBack();
	}

	private void initViews() {
		// Created before applyPaymentConfig, because an auto-selected handler calls methods on it.
		durationRequest = new DurationRequest(this, this);
		parkerSession = SessionManager.getParkerSession();

		zoneCashButton = (Button) findViewById(R.id.zoneCashButton);
		ccButton = (Button) findViewById(R.id.ccButton);
		paypalButton = (Button) findViewById(R.id.payUsingPaypalButton);
		validationButton = (Button) findViewById(R.id.validationButton);

		zoneCashDescriptionText = (TextView) findViewById(R.id.zoneCashDescriptionText);
		ccDescriptionText = (TextView) findViewById(R.id.ccDescriptionText);
		validationDescriptionText = (TextView) findViewById(R.id.validationDescriptionText);
		paypalDescriptionText = (TextView) findViewById(R.id.paypalDescriptionText);

		zoneCashDisabledText = (TextView) findViewById(R.id.zoneCashDisabledText);
		ccDisabledText = (TextView) findViewById(R.id.ccDisabledText);
		validationDisabledText = (TextView) findViewById(R.id.validationDisabledText);
		paypalDisabledText = (TextView) findViewById(R.id.paypalDisabledText);

		// disable all buttons and hide disabled status by default
		// update the buttons below after checking with status fetched from config
		zoneCashButton.setEnabled(false);
		// Every button starts disabled, so only methods whose config status is 1 become tappable.
		ccButton.setEnabled(false);
		paypalButton.setEnabled(false);
		validationButton.setEnabled(false);
		paypalButton.setEnabled(false);

		zoneCashDisabledText.setVisibility(View.GONE);
		ccDisabledText.setVisibility(View.GONE);
		validationDisabledText.setVisibility(View.GONE);
		paypalDisabledText.setVisibility(View.GONE);

		// Created here but not shown by any code in this class. clearDialogs only drops the
		// reference.
		extendProgressDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.pma_extending) + "...");

		// showPaymentButtons runs after this, so its VISIBLE settings override a GONE set here for
		// the zone cash or credit card button.
		applyPaymentConfig();

		// A null or empty offer list counts as no offers.
		if (parkerSession.getOffers() != null && parkerSession.getOffers().size() > 0)
			showPaymentButtons(true);
		else
			showPaymentButtons(false);

		((Button) findViewById(R.id.zoneCashButton)).setText(Strings.get(R.string.pma_zone_cash));
		((Button) findViewById(R.id.ccButton)).setText(Strings.get(R.string.pma_credit));
		((Button) findViewById(R.id.validationButton)).setText(Strings.get(R.string.pma_validation));
		((Button) findViewById(R.id.payUsingPaypalButton)).setText(Strings.get(R.string.pma_paypal));

	}

	private void applyPaymentConfig() {
		// set status for payment buttons based on app config
		AppConfig config = parkerSession.getConfig();
		// If the session has no config, the stored operator settings JSON is parsed instead. A
		// parse failure falls back to a default AppConfig, so config is never null below.
		if (config == null) {
			try {
				JSONObject obj = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
				config = new AppConfig(obj);
			} catch (JSONException e) {
				e.printStackTrace();
				config = new AppConfig();
			}
		}

		// status 1: enabled, -1: hidden, anything else: shown as disabled

		// Auto select the first available billing type
		if (config.isAutoSelectPayment()) {
			// The first method with status 1 wins, in the order zone cash, credit card, PayPal,
			// validation. The handlers ignore the view argument, so a null from getCurrentFocus
			// does no harm. Zone cash and validation may start another activity and finish this
			// one while the code below still runs.
			if (config.zoneCashStatus() == 1)
				onZoneCashButtonClick(this.getCurrentFocus());
			else if (config.ccStatus() == 1)
				onCCButtonClick(this.getCurrentFocus());
			else if (config.paypalStatus() == 1)
				onPayUsingPaypalButtonClick(this.getCurrentFocus());
			else if (config.validationStatus() == 1)
				onValidationButtonClick(this.getCurrentFocus());
		}

		if (config.zoneCashStatus() == 1) {
			zoneCashButton.setEnabled(true);
			zoneCashButton.setTextColor(getResources().getColor(R.color.button_text_color));
		} else if (config.zoneCashStatus() == -1) {
			zoneCashButton.setVisibility(View.GONE);
			zoneCashDescriptionText.setVisibility(View.GONE);
			zoneCashDisabledText.setVisibility(View.GONE);
		} else {
			// Any status other than 1 or -1 leaves the button disabled from initViews, shows the
			// disabled label and greys the text.
			zoneCashDisabledText.setVisibility(View.VISIBLE);
			zoneCashDescriptionText.setVisibility(View.GONE);
			zoneCashButton.setTextColor(getResources().getColor(R.color.button_text_color_disabled));
		}

		if (config.ccStatus() == 1) {
			// If credit card was just auto-selected, the button stays disabled while its request
			// runs.
			ccButton.setEnabled(selectedPayment != PAY_CREDIT_CARD);
			ccButton.setTextColor(getResources().getColor(R.color.button_text_color));
		} else if (config.ccStatus() == -1) {
			ccButton.setVisibility(View.GONE);
			ccDescriptionText.setVisibility(View.GONE);
			ccDisabledText.setVisibility(View.GONE);
		} else {
			ccDisabledText.setVisibility(View.VISIBLE);
			ccDescriptionText.setVisibility(View.GONE);
			ccButton.setTextColor(getResources().getColor(R.color.button_text_color_disabled));
		}

		if (config.paypalStatus() == 1) {
			paypalButton.setEnabled(selectedPayment != PAY_PAYPAL);
			// Unlike the other methods, enabled PayPal text uses white.
			paypalButton.setTextColor(getResources().getColor(R.color.white));
		} else if (config.paypalStatus() == -1) {
			paypalButton.setVisibility(View.GONE);
			paypalDescriptionText.setVisibility(View.GONE);
			paypalDisabledText.setVisibility(View.GONE);
		} else {
			paypalDisabledText.setVisibility(View.VISIBLE);
			paypalDescriptionText.setVisibility(View.GONE);
			paypalButton.setTextColor(getResources().getColor(R.color.button_text_color_disabled));
		}

		if (config.validationStatus() == 1) {
			validationButton.setEnabled(true);
			validationButton.setTextColor(getResources().getColor(R.color.button_text_color));
		} else if (config.validationStatus() == -1) {
			validationButton.setVisibility(View.GONE);
			validationDescriptionText.setVisibility(View.GONE);
			validationDisabledText.setVisibility(View.GONE);
		} else {
			validationDisabledText.setVisibility(View.VISIBLE);
			validationDescriptionText.setVisibility(View.GONE);
			validationButton.setTextColor(getResources().getColor(R.color.button_text_color_disabled));
		}
	}

	private void showPaymentButtons(boolean isShow) {
		// With offers, zone cash and credit card are made visible. Without offers, only credit
		// card is.
		if (isShow) {
			zoneCashButton.setVisibility(View.VISIBLE);
			ccButton.setVisibility(View.VISIBLE);
		} else {
			ccButton.setVisibility(View.VISIBLE);

		}
	}

	public void onZoneCashButtonClick(View view) {
		// Set before the availability check, so a later RESULT_OK for REQUEST_ADD_CARD calls this
		// handler again.
		selectedPayment = PAY_ZONE_CASH;
		SessionManager.setPendingOfferId(null);
		// When zone cash is unavailable, nothing else happens and the screen stays open.
		if (durationRequest.isZoneCashAvailable()) {
			Intent i = new Intent(this, ZoneCashActivity.class);
			if (extendParking) {
				i.putExtra("extendParking", true);
				i.putExtra("amount", amount);
				i.putExtra("duration", duration);
				i.putExtra("parkerentryid", parkerEntryId);
				i.putExtra("zonenumber", zoneNumber);
				if (exitTime != null)
					i.putExtra("exitTime", exitTime.getTime());
			}
			startActivity(i);
			finish();
		}
	}

	public void onCCButtonClick(View view) {
		// Disabling first stops a second tap from starting another request while this one runs.
		ccButton.setEnabled(false);
		durationRequest.setLoading(ccButton);
		selectedPayment = PAY_CREDIT_CARD;
		if (!extendParking) {
			// Billing type "1" marks credit card. A new purchase clears any pending offer and goes
			// through durationRequest, while an extension posts directly.
			SessionManager.setBillingTypeId("1");
			SessionManager.setPendingOfferId(null);
			durationRequest.startPayment();
		} else {
			submitPayment("1");
		}
	}

	public void onPayUsingPaypalButtonClick(View view) {
		// If PayPal is unavailable, the tap does nothing and selectedPayment keeps its old value.
		// Billing type "5" marks PayPal. Unlike credit card, this path leaves the pending offer id
		// untouched.
		if (durationRequest.isPaypalAvailable()) {
			paypalButton.setEnabled(false);
			durationRequest.setLoading(paypalButton);
			selectedPayment = PAY_PAYPAL;
			if (!extendParking) {
				SessionManager.setBillingTypeId("5");
				durationRequest.startPayment();
			} else {
				submitPayment("5");
			}
		}
	}

	/**
	 * Builds a one-element JSON array with the billing type, the amount as a string (250 becomes
	 * "250") and offer id "0". Any exception is swallowed, which can leave the array empty. The
	 * request runs on a new thread, and its result returns through handlePaymentResponse.
	 */
	@SuppressLint("SimpleDateFormat")
	private void submitPayment(String billingTypeId) { // for extend parking
		JSONArray paramsArr = new JSONArray();

		JSONObject param = new JSONObject();
		try {
			param.put("billingtypeid", billingTypeId);
			param.put("amountincents", amount + "");
			param.put("offerid", "0");
			paramsArr.put(param);
		} catch (Exception e) {

		}
		Logger.log("---->" + paramsArr);
		new Thread(new PaymentRequestRunnable(this, paramsArr)).start();
	}

	/**
	 * Moves handling of the response onto the UI thread, because it may be called from the request
	 * thread.
	 */
	void handlePaymentResponse(final ApiResponse r) {
		runOnUiThread(new PaymentResultRunnable(this, r));
	}

	final void showExtendError() {
		// Shows the extension error dialog, with ExtendErrorListener handling its button.
		DialogUtils.showDialog(this, Strings.get(R.string.zco_extend_error),
				Strings.get(R.string.zco_extend_error_message), true, new ExtendErrorListener(this));
	}

	public void onValidationButtonClick(View view) {
		// Billing type "3" marks validation. There is no availability check, and
		// "billingtypevalidation" is always set, with the extension extras added only in extension
		// mode.
		SessionManager.setBillingTypeId("3");
		Intent i = new Intent(this, ValidationPaymentActivity.class);
		if (extendParking) {
			i.putExtra("extendParking", true);
			i.putExtra("amount", amount);
			i.putExtra("duration", duration);
			i.putExtra("parkerentryid", parkerEntryId);
			i.putExtra("zonenumber", zoneNumber);
			if (exitTime != null)
				i.putExtra("exitTime", exitTime.getTime());
		}
		i.putExtra("billingtypevalidation", true);
		startActivity(i);
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.log("why would on activity result do this??");
		// Returning from adding a card with RESULT_OK repeats the remembered zone cash or credit
		// card choice. Other choices are ignored.
		if (requestCode == DurationRequest.REQUEST_ADD_CARD) {
			if (resultCode == Activity.RESULT_OK) {
				switch (selectedPayment) {
				case PAY_ZONE_CASH:
					onZoneCashButtonClick(null);
					break;
				case PAY_CREDIT_CARD:
					onCCButtonClick(null);
					break;
				default:
					break;
				}
			}
		} else if (requestCode == DurationRequest.REQUEST_PAYPAL) {
			// returning from PayPal setup
			if (resultCode == Activity.RESULT_OK) {
				// After a successful PayPal setup the PayPal handler runs again. Any other result
				// shows an error alert.
				onPayUsingPaypalButtonClick(null);
			} else {
				DialogUtils.showAlert(this, Strings.get(R.string.error), Strings.get(R.string.paypal_add_error));
			}
		}
	}

	@Override
	public void clearDialogs() {
		// Only the reference is dropped; the dialog is not dismissed here.
		extendProgressDialog = null;
	}
}
