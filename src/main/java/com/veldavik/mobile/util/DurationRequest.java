package com.veldavik.mobile.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;

import com.veldavik.mobile.CardPreviewActivity;
import com.veldavik.mobile.PaymentActivity;
import com.veldavik.mobile.PaymentMethodActivity;
import com.veldavik.mobile.R;
import com.veldavik.mobile.SessionActivity;
import com.veldavik.mobile.ValidationPaymentActivity;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes a chosen duration on to payment. For new parking, startPayment sends the parker to the
 * session screen, which starts the parking (or first to add a card or PayPal). For an extension,
 * the server prices it and the payment-method screen pays it.
 */
public class DurationRequest {

	/** The request code of adding a card, and of setting PayPal up (PaymentMethodActivity). */
	public static final int REQUEST_ADD_CARD = 112;
	public static final int REQUEST_PAYPAL = 113;

	private Context context;
	private Activity activity;
	private boolean async;

	public DurationRequest(Context context, Activity activity) {
		attach(context, activity);
	}

	/**
	 * The screen the request works for now.
	 */
	public void attach(Context context, Activity activity) {
		this.context = context;
		this.activity = activity;
	}

	/**
	 * Whether the extension is priced without a progress dialog over the screen.
	 */
	public void setAsync(boolean async) {
		this.async = async;
	}

	/**
	 * Extends the entry by the seconds.
	 */
	public void submit(int seconds, ParkerEntry entry) {
		extendByDuration(seconds, entry);
	}

	public void extendByDuration(int seconds, ParkerEntry entry) {
		quote(seconds, null, entry);
	}

	public void extendUntil(Date endTime, ParkerEntry entry) {
		quote(0, endTime, entry);
	}

	private void quote(final int seconds, final Date endTime, final ParkerEntry entry) {
		final ProgressDialog dialog = async ? null
				: DialogUtils.showProgressDialog(activity, Strings.get(R.string.loading) + "...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ApiResponse response = ApiClient.quoteExtension(entry.getId(), seconds, endTime);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (dialog != null && dialog.isShowing())
							dialog.dismiss();
						onQuote(response, seconds, endTime, entry);
					}
				});
			}
		}).start();
	}

	private void onQuote(ApiResponse response, int seconds, Date endTime, ParkerEntry entry) {
		JSONObject json = response.json;
		if (json == null || json.optInt("status") != 200 || json.optJSONObject("data") == null) {
			DialogUtils.showErrorDialog(activity);
			return;
		}
		JSONObject data = json.optJSONObject("data");
		Intent intent = new Intent(activity, PaymentMethodActivity.class);
		intent.putExtra("extendParking", true);
		intent.putExtra("amount", data.optInt("amountincents"));
		intent.putExtra("duration", seconds);
		intent.putExtra("parkerentryid", entry.getId());
		intent.putExtra("zonenumber", entry.getLocationId());
		if (endTime != null)
			intent.putExtra("exitTime", endTime.getTime());
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Whether zone cash is sold for the zone.
	 */
	public boolean isZoneCashAvailable() {
		ParkerSession session = SessionManager.getParkerSession();
		return session != null && session.getOffers().size() > 0;
	}

	/**
	 * Whether PayPal is set up; if not, the parker is sent to set it up.
	 */
	public boolean isPaypalAvailable() {
		if (AppPrefs.isPaypalApproved(context))
			return true;
		activity.startActivityForResult(new Intent(activity, CardPreviewActivity.class), REQUEST_PAYPAL);
		return false;
	}

	/**
	 * The button shows that the payment is under way.
	 */
	public void setLoading(Button button) {
		button.setText(Strings.get(R.string.loading) + "...");
	}

	/**
	 * Pays for the new parking with the billing type in SessionManager: with a card on file (or
	 * PayPal) the session screen starts it; without a card the parker adds one first.
	 */
	public void startPayment() {
		if ("1".equals(SessionManager.getBillingTypeId()) && !SessionManager.hasPaymentCard()) {
			activity.startActivityForResult(new Intent(activity, PaymentActivity.class), REQUEST_ADD_CARD);
			return;
		}
		SessionManager.setActiveSession(true);
		Intent intent = new Intent(activity, SessionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}

	/**
	 * Pays for the new parking with the validation code in SessionManager (ValidationPaymentActivity):
	 * the server checks the code first; a good one goes on as startPayment, a refused one shows the
	 * validation screen's failure and the parker stays there.
	 */
	public void sendRequest() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final ApiResponse response = ApiClient.checkValidationCode(SessionManager.getValidationCode());
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (response.json == null)
							DialogUtils.showErrorDialog(activity);
						else if (response.json.optInt("status") == 200)
							startPayment();
						else
							((ValidationPaymentActivity) activity).showVerifyFailure();
					}
				});
			}
		}).start();
	}

	// A new parking paid with zone cash (ZoneCashActivity).

	private int lastDuration;

	/**
	 * The duration chosen for the parking in seconds, 0 when an end time is chosen instead.
	 */
	public void setLastDuration(int seconds) {
		lastDuration = seconds;
	}

	public int getDuration() {
		return lastDuration;
	}

	/**
	 * When the parking ends: the end time chosen, or the duration from now.
	 */
	public Date getSelectedDate() {
		Date endTime = SessionManager.getEndTime();
		return endTime != null ? endTime : new Date(System.currentTimeMillis() + lastDuration * 1000L);
	}

	/**
	 * Adds a part of the payment (SessionManager.getPayments): its billing type ("2" zone cash, "1"
	 * card), its amount in cents, the zone cash offer it is taken from ("0" for none) and a validation
	 * code, if any.
	 */
	public void sendPayment(String billingTypeId, String amountCents, String offerId, String validationCode) {
		try {
			SessionManager.getPayments().put(new JSONObject().put("billingtypeid", billingTypeId)
					.put("amountincents", amountCents).put("offerid", offerId).putOpt("validationcode", validationCode));
		} catch (JSONException e) {
			Logger.log(e.toString());
		}
	}

	/**
	 * Drops the parts of the payment added so far.
	 */
	public void reset() {
		SessionManager.setPayments(new JSONArray());
	}

	/**
	 * Starts the parking, paid with the parts added; the offer is the one bought on the zone cash
	 * screen, if any. The screen asks for confirmation itself (confirmMode).
	 */
	public void submit(String offerId, int confirmMode) {
		SessionManager.setPendingOfferId(offerId);
		startPayment();
	}
}
