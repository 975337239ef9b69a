/*
 * Lets a parker choose zone-cash offers, which are prepaid balances, to pay for a new parking
 * session or an extension. onCreate reads any extension details and calls setupViews, which
 * creates the dialogs, reads session data, shows the loading dialog and starts the offer list load
 * on a background thread. Network calls run on new threads, and each on*Response method posts its
 * handling back to the UI thread. Ticking offers updates selectedOffers, selectedBalance and
 * hasAutoRecharge, then requests a rate. onRateUpdate compares the fee with that shared state and
 * sends the per-offer and card payments through rateLoader before parking is confirmed.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.veldavik.mobile.offers.OfferActionCallbacks;
import com.veldavik.mobile.offers.OfferRowBinder;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.DurationRequest;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.OfferPackage;
import com.veldavik.mobile.util.ParkerSession;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.util.ZoneCashOffer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Passes itself to offerRenderer.bind as the OfferActionCallbacks for each row; the overridden
 * callback methods below are those hooks.
 */
public class ZoneCashActivity extends BaseActivity implements
		OfferActionCallbacks {
	ParkerSession parkerSession;
	private AppConfig operatorSettings;
	String parkerId;
	private LinearLayout newOffersView;
	LinearLayout currentOffersView;
	
	List<OfferPackage> newOffers;
	private FrameLayout overlayView;
	private TextView headerText;
	TextView currentOffersDesc;
	private TextView newOffersDesc;
	private TextView rateDesc;
	private ScrollView scrollView;
	DurationRequest rateLoader;
	OfferRowBinder offerRenderer = new OfferRowBinder(this);
	ArrayList<ZoneCashOffer> parkerOffers = new ArrayList<ZoneCashOffer>();
	/**
	 * Offers the user has ticked, in the order they were ticked; onRateUpdate takes the fee from
	 * them in this order, so earlier ticks are drained first.
	 */
	ArrayList<ZoneCashOffer> selectedOffers = new ArrayList<ZoneCashOffer>();
	private ProgressDialog loadingDialog;
	ProgressDialog rateDialog;
	ProgressDialog saveDialog;
	ProgressDialog extendDialog;
	ProgressDialog updatingDialog;	
	String pendingOfferId = "";
	/**
	 * When 1, confirmParkingStart asks for a non-cancelable confirmation before extending; any
	 * other value extends straight away. It is also passed to rateLoader.submit.
	 */
	int confirmMode = 0;
	Button startParkingButton;
	private boolean isExtending = false;
	/**
	 * Whole minutes from the intent's seconds, truncated: 5400 becomes 90 and 30 becomes 0.
	 */
	int extendMinutes;
	private int extendAmountCents;
	 Date extendUntil;
	 /**
	  * Sum of the current balances of selectedOffers, rebuilt from zero on every tick change and
	  * compared with the fee in onRateUpdate.
	  */
	 int selectedBalance;
	 int pendingCount;
	 int selectionIndex = 0;
	 /**
	  * True when any selected offer has auto recharge; this lets onRateUpdate charge the offers
	  * even when their balances fall short of the fee.
	  */
	 boolean hasAutoRecharge;
	private String pendingText;
	 private Date rateDate;
	private Button buyButton;
	View.OnClickListener buyListener = new BuyClickListener(this);
	Runnable refreshRunnable = new RefreshRunnable(this);
	Runnable dismissRunnable = new DismissRunnable(this);
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_zone_cash);
		// An extension comes from PaymentMethodActivity with its session, the seconds added (or the
		// new end) and the fee.
		Intent intent = getIntent();
		if (intent.hasExtra("extendParking")) {
			isExtending = true;
			extendMinutes = intent.getIntExtra("duration", 0) / 60;
			extendAmountCents = intent.getIntExtra("amount", 0);
			// Read only when present; otherwise extendUntil stays null, and the confirmation shows
			// a time line only when minutes are above 0.
			if (intent.hasExtra("exitTime"))
				extendUntil = new Date(intent.getLongExtra("exitTime", 0));
		}

		View parentView = findViewById(R.id.parent);
		setupUI(parentView);

		setupViews();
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
	public void onResume() {
		super.onResume();
		// Re-attaches the rate loader and the row binder to this instance on every resume; the
		// null check guards the loader.
		if(rateLoader != null) {
			rateLoader.attach(this, this);
		}
		offerRenderer.attach(this);
		
	}
	
	@Override
	public void onNavigateBack()
	{
		// A new session goes back to DurationShortcutActivity flagged navBack; an extension only
		// finishes, which returns to whichever screen launched it.
		if(!isExtending) {
			Intent intent = new Intent(this,
					DurationShortcutActivity.class);
			intent.putExtra("navBack", true);
			startActivity(intent);
			this.finish();
		}else {
			this.finish();
		}
	}
	
	@Override
	public void onNavigateNext()
	{
	}

	public void onBackButtonClick(View v) {
		onNavigateBack();
	}

	public void onHelpClick(View v) {
		overlayView.setVisibility(View.VISIBLE);
	}

	public void onOverlayClicked(View v) {
		Logger.log("overlay clicked");
		v.setVisibility(View.GONE);
	}


	private void setupViews() {
		
		// Created first because setLastDuration below and onResume both use it.
		rateLoader = new DurationRequest(this, this);		
		// Get view references
		headerText = (TextView) findViewById(R.id.viewHeader);
		currentOffersView = (LinearLayout) findViewById(R.id.currentOffersView);
		
		newOffersView = (LinearLayout) findViewById(R.id.newOffersView);
		scrollView = (ScrollView)findViewById(R.id.zoneCashScroll);
		currentOffersDesc = (TextView) findViewById(R.id.currentOffersDesc);
		newOffersDesc = (TextView) findViewById(R.id.newOffersDesc);
		rateDesc = (TextView) findViewById(R.id.rateDesc);
		startParkingButton = (Button) findViewById(R.id.buttonStartParking);
		startParkingButton.setText(Strings.get(R.string.csa_confirm_start_parking));
		overlayView = (FrameLayout) findViewById(R.id.swipe_overlay);
		Typeface fontTypeface = DialogUtils.getLightCondensedTypeface(getApplicationContext());
		TextView overlayTextView = (TextView) findViewById(R.id.overlay_text);
		overlayTextView.setTypeface(fontTypeface);

		// Create dialogs
		loadingDialog = DialogUtils.createProgressDialog(this,
				Strings.get(R.string.zco_loading));
		rateDialog = DialogUtils.createProgressDialog(this,
				Strings.get(R.string.dpa_retrieve_rate));
		saveDialog = DialogUtils.createProgressDialog(this,
				Strings.get(R.string.zco_saving_offer));
		SessionManager.setBillingTypeId("2");
		extendDialog = DialogUtils.createProgressDialog(this,
				Strings.get(R.string.pma_extending) + "...");
		updatingDialog = DialogUtils.createProgressDialog(this,
				Strings.get(R.string.zco_updating) + "...");
		
		// The offer list and the rate text stay hidden until a response or a rate update reveals
		// them.
		scrollView.setVisibility(View.GONE);
		rateDesc.setVisibility(View.GONE);
		// Retrieve members
		parkerSession = SessionManager.getParkerSession();
		rateLoader.setLastDuration(SessionManager.getDuration());
		rateDate = SessionManager.getEndTime();
		loadingDialog.show();
		startLoadingThread();
		parkerId = AppPrefs.getUserId(this);

		loadOperatorSettings();
		
		buyButton = (Button) findViewById(R.id.offerBuy1);
		buyButton.setOnClickListener(buyListener);
	}

	private void loadOperatorSettings() {
		// The session config is used first; otherwise the settings JSON stored in preferences is
		// parsed. If parsing fails, the trace is printed and operatorSettings keeps its previous
		// value, which is null on a first load.
		if (parkerSession.getConfig() != null) {
			operatorSettings = parkerSession.getConfig();

		} else {
			String dataString = AppPrefs.getOperatorSettingsJson(this);
			JSONObject operatorSettingsObj;
			try {
				operatorSettingsObj = new JSONObject(dataString);
				operatorSettings = new AppConfig(operatorSettingsObj);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
	}

	final void startLoadingThread() {
		// Runs ZoneCashLoadRunnable on a plain new thread, so loading never holds the UI thread.
		Thread loadingThread = new Thread(new ZoneCashLoadRunnable(this));
		loadingThread.start();
	}

	/**
	 * Calls the zone-cash list API and waits for it to return before passing the response on, so
	 * it belongs on a background thread.
	 */
	protected void requestZoneCash() {
		String accessToken = AppPrefs.getSessionToken(this);
		String parkerId = AppPrefs.getUserId(this);
		String deviceToken = AppPrefs.getDeviceId(this);
		ApiResponse response = ApiClient.getZoneCashList(accessToken, parkerId,
				deviceToken);
		this.onZoneCashResponse(response);
	}

	/*
	 * Handles the zone cash list response on the UI thread.
	 */
	protected void onZoneCashResponse(ApiResponse response) {
		// Can be called from any thread; the handling, including view changes, runs on the UI
		// thread.
		runOnUiThread(new ZoneCashResponseRunnable(this, response));
	}

	protected void showZoneCashOffers() {
		Logger.log(">>>showZoneCashOffers");
		// With exactly one existing offer, its rate is requested at once without the rate dialog.
		// Otherwise the session's new packages, if there are any, are shown. With several existing
		// offers and no packages, nothing changes here.
		if (parkerOffers.size() == 1) {
			Logger.log("ParkerOffers = 1");
			refreshRate(false);

		} else if (parkerSession.getOffers() != null
				&& parkerSession.getOffers().size() > 0) {
			Logger.log("zoneCashOffers = 1");
			showNewOffers(parkerSession.getOffers());
		}
	}

	/*
	 * Shows the first available offer package in the new offers layout.
	 */
	private void showNewOffers(List<OfferPackage> offers) {
		Logger.log("hello");
		// Keeps the whole list but displays only the first package; offers must be non-empty or
		// get(0) throws.
		newOffers = offers;
			OfferPackage firstOffer = offers.get(0);			 
			
			Logger.log(firstOffer.getDescription());
			Logger.log(firstOffer.getDetail());
			
			Typeface headerTypeFace = DialogUtils.getLightCondensedTypeface(getApplicationContext());
			
			TextView offerDesc1=(TextView)findViewById(R.id.newOfferDesc1);
			offerDesc1.setText(firstOffer.getDescription());
		
			offerDesc1.setTypeface(headerTypeFace);
			
						
			String offerDetail = firstOffer.getDetail();
			TextView offerDetailView = (TextView)findViewById(R.id.newOfferDescDetail1);
			offerDetailView.setText(offerDetail);
			
			

			// we show the new offers view
			newOffersView.setVisibility(View.VISIBLE);
				scrollView.setVisibility(View.VISIBLE);
	}

	/*
	 * Requests the current rate for the first offer, by duration if one is
	 * set, otherwise by date. showLoading shows the rate dialog meanwhile.
	 */
	private void refreshRate(Boolean showLoading) {

		Logger.log("getRate(showLoading) = " + showLoading);
		String offerId;
		// Rates the first entry of parkerOffers whichever offers are selected, so parkerOffers
		// must be non-empty. A non-zero duration from the loader takes precedence over the stored
		// end date in rateDate.
		offerId = parkerOffers.get(0).getId();
		if (rateLoader.getDuration() != 0) {
			requestRateByDuration(offerId, rateLoader.getDuration(), false);
		} else {
			requestRateByDate(offerId, rateDate, false);
		}
		if (showLoading) {
			rateDialog.show();
		}
	}

	@Override
	public void onExistingOfferChecked(View v, ZoneCashOffer checkedOffer) {
		Logger.log("existing offer checked");
		// The view is the row's CheckBox; the offer's checked flag is set to match it.
		boolean checked = ((CheckBox) v).isChecked();

		checkedOffer.setChecked(checked);
		if (checked) {
			selectedOffers.add(checkedOffer);
		} else {
			// remove relies on ZoneCashOffer equality, while onRateUpdate matches selected offers
			// by identity.
			selectedOffers.remove(checkedOffer);
		}

		// Add up the selected offers' fees.
		selectedBalance = 0;
		// Recomputed from scratch each time. Balances are parsed as integers, so a non-numeric
		// balance throws NumberFormatException. Example: ticking offers with balances 300 and 250
		// gives 550.
		Logger.log("----->>249 selectedOffersFee: " + selectedBalance);
		hasAutoRecharge = false;
		if (selectedOffers.size() > 0) {
			for (ZoneCashOffer offer : selectedOffers) {
				selectedBalance += Integer.parseInt(offer.getCurrentBalance());
				Logger.log("----->>253 selectedOffersFee: " + selectedBalance);

				if (offer.isAutoRecharge()) {
					hasAutoRecharge = true;
				}
			}
			// One or more selected offers enable Start Parking; none disables it and hides any
			// earlier rate text.
			startParkingButton.setEnabled(true);
			startParkingButton.setTextColor(getResources().getColor(R.color.button_text_color));
		} else {
			rateDesc.setVisibility(View.GONE);
			startParkingButton.setEnabled(false);
			startParkingButton.setTextColor(getResources().getColor(R.color.button_text_color_disabled));
		}

		updateSelection();
	}

	/*
	 * If no offer is selected, default to existing offers. Gets rate if any
	 * offer is selected.
	 */
	private void updateSelection() {
		Logger.log("selectedOffers.size() = " + selectedOffers.size());
		Logger.log("operatorSettings.isCardBillingEnabled() = "
				+ operatorSettings.ccStatus());
		// With card status 1 and nothing selected, every existing offer is re-marked as selected
		// and no rate is fetched; with a selection, the rate is fetched with its dialog. Any other
		// status always redraws the offers and fetches the rate.
		if (operatorSettings.ccStatus() == 1) {
			if (selectedOffers.size() == 0) {
				showOffers(true);
			} else {
				refreshRate(true);
			}
		} else {
			showOffers(true);
			refreshRate(true);
		}
	}

	/*
	 * Rebuilds the list of the user's current offers.
	 */
	void showOffers(Boolean select) {
		// Clears and rebinds every row so that selection flags take effect; true marks every offer
		// as selected, false leaves the flags as they are.
		currentOffersView.removeAllViews();

		Logger.log("selectedOffers.size() = " + selectedOffers.size());
		for (ZoneCashOffer offer : parkerOffers) {
			if (select)
				offer.setSelected(true);

			offerRenderer.bind(currentOffersView, offer, this);
		}
	}

	@Override
	public void onReupOfferClick(View v, ZoneCashOffer offer) {
		String packageId = offer.getId();

		// Price and value are cent strings parsed to int for formatting, so non-numeric text
		// throws; the confirm listener receives only the package id.
		DialogUtils.showOptionDialog(this,
				Strings.get(R.string.zcp_reup_offer_title), Strings.get(
						R.string.zco_reup_confirm,
						DialogUtils.formatCents(Integer.parseInt(offer.getPrice())),
						DialogUtils.formatCents(Integer.parseInt(offer.getValue()))), true,
				new ReupConfirmListener(this, packageId), null);
	}

	@Override
	public void onBuyButtonClick(View v, OfferPackage offer) {
		String packageId = offer.getId();

		DialogUtils.showOptionDialog(this,
				Strings.get(R.string.zcp_offerbuy_title), Strings.get(
						R.string.zco_buy_confirm,
						DialogUtils.formatCents(Integer.parseInt(offer.getPrice())),
						DialogUtils.formatCents(Integer.parseInt(offer.getValue()))), true,
				new BuyConfirmListener(this, packageId), null);
	}

	@Override
	public void onOfferAutoRechargeToggle(View button, ZoneCashOffer offer,
			int fee) {

		String offerId = offer.getId();

		// Sends a request only on a real change. A non-zero fee that differs from the current
		// recharge amount sets auto recharge (flag 1), and a zero fee on an offer that
		// auto-recharges turns it off (flag 0). Example: a recharge of 1000 with a fee of 1000
		// sends nothing, and neither does fee 0 on an offer without auto recharge.
		if ((offer.getRechargeAmount() != fee && fee != 0)
				|| (fee == 0 && offer.isAutoRecharge())) {
			String autoRecharge;
			if (fee == 0)
				autoRecharge = "0";
			else
				autoRecharge = "1";
			String accessToken = AppPrefs.getSessionToken(this);
			// If removing auto recharge offer, the fee will be zero.
			Thread t;
			// Turning auto recharge off needs no amount, so a runnable without a fee is used.
			if (fee == 0)
				t = new Thread(new ApplyOfferRunnable(this, accessToken,
						offerId, autoRecharge));
			else
				t = new Thread(new ApplyRechargeRunnable(this, accessToken,
						offerId, autoRecharge, fee));

			updatingDialog.show();
			t.start();
		}

	}

	protected void onOfferResponse(ApiResponse response) {
		runOnUiThread(new OfferResponseRunnable(this, response));
	}

	void saveSelectedOffer(String packageId) {
		// The dialog is shown before the save thread starts, so it is up for the whole request.
		saveDialog.show();
		Thread t = new Thread(new SaveOfferRunnable(this, packageId));
		t.start();
	}

	final void onSaveResponse(ApiResponse response) {
		runOnUiThread(new SaveResponseRunnable(this, response));
	}

	public void onStartParkingButtonClick(View v) {

		confirmStartParking();		
	}
	
	public void confirmStartParking()
	{
		Boolean startParking = true;
		
		// Parking needs at least one selected offer; otherwise only a toast is shown.
		if(selectedOffers == null || selectedOffers.size() == 0) {
			startParking = false;
			DialogUtils.showToast(this,
					Strings.get(R.string.pma_select_offer_before_parking), Toast.LENGTH_SHORT);
		}
		
		if(startParking) {
			// A new session stores the chosen end date in SessionManager and then submits through
			// the rate loader; an extension asks for confirmation first.
			if(!isExtending) {
				SessionManager.setExtendUntil(rateLoader.getSelectedDate().toString());
				rateLoader.submit(pendingOfferId, confirmMode);	
				
			} else {
				showExtendConfirmation();
			}
		}
	}

	private void showExtendConfirmation() {
		String msg = "";

		// Minutes above 0 show a duration line. Zero minutes with an exit time show that time in a
		// fixed US format. The fee line is added in every case. Example: 90 minutes gives the
		// duration text for 5400 seconds.
		if (extendMinutes > 0)
			msg += Strings.get(R.string.sw_duration_confirmation) + " "
					+ formatDuration(extendMinutes * 60, true) + "\n";
		else if (extendMinutes == 0 && extendUntil != null) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"EEE, MMM dd, h:mm a", Locale.US);
			msg += Strings.get(R.string.sw_duration_confirmation) + " "
					+ dateFormat.format(extendUntil) + "\n";
		}

		// Now add fee.
		msg += Strings.get(R.string.zco_extend_amount) + " "
				+ DialogUtils.formatCents(extendAmountCents) + "\n";

		ConfirmDialog confirmDialog = new ConfirmDialog(this, 0,
				Strings.get(R.string.sw_extend_parking_confirmation), msg,
				new ExtendConfirmListener(this), new ExtendCancelListener(this));
		confirmDialog.setPositiveText(Strings.get(R.string.yes));
		confirmDialog.setNegativeText(Strings.get(R.string.no));
		confirmDialog.show();
	}

	/*
	 * Asks for confirmation when confirmMode is 1, otherwise extends parking
	 * straight away.
	 */
	final void confirmParkingStart() {

		if (confirmMode == 1) {

			ConfirmDialog confirmDialog = new ConfirmDialog(this, 0, Strings
					.get(R.string.zcp_zone_cash_confirmation_title), Strings.get(R.string.zcp_zone_cash_parking_confirmation_message), new ParkingConfirmListener(this),
					new ParkingCancelListener(this));

			confirmDialog.setPositiveText(Strings.get(R.string.yes));
			confirmDialog.show();
			// Calling setCancelable(false) after show still applies, so the user must press a
			// button.
			confirmDialog.setCancelable(false);
		}else {
			// Passes Date.toString of the selected date, not the yyyy-MM-dd HH:mm:ss form used by
			// the rate requests.
			extendParking(rateLoader.getSelectedDate().toString());
		}
	}

	private String formatDuration(int durationSeconds, boolean addUnit) {
		return DialogUtils.formatDurationText(this, durationSeconds, true);
	}

	@SuppressLint("SimpleDateFormat")
	void extendParking(String stopDate) {
		// The dialog is shown before the thread starts, so it stays up while the request runs.
		extendDialog.show();
		Thread t = new Thread(new ExtendParkingRunnable(this,stopDate));
		t.start();
	}

	final void onExtendResponse(ApiResponse response) {
		runOnUiThread(new ExtendResponseRunnable(this,response));
	}

	/*
	 * Shows the extend error dialog.
	 */
	final void showExtendError() {
		DialogUtils.showDialog(this, Strings.get(R.string.zco_extend_error),
				Strings.get(R.string.zco_extend_error_message), true, new ExtendErrorListener(this));
	}

	/*
	 * Request rate by duration or date asynchronously.
	 */
	private void requestRateByDuration(String offerId, int duration,
			Boolean showDialog) {
		// A new SimpleDateFormat is created for each request because instances of that class must
		// not be shared between threads.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Thread t = new Thread(new RequestRateByDurationRunnable(this,format,duration,offerId));
		t.start();
	}

	private void requestRateByDate(String offerId, Date stopDate,
			Boolean showDialog) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Thread t = new Thread(new RequestRateByDateRunnable(this,format,stopDate,offerId));
		t.start();
	}

	final void onUpdateResponse(ApiResponse response) {
		runOnUiThread(new UpdateResponseRunnable(this, response));
	}

	protected void onRateUpdate(int fee) {
		String infoText = "";

		Logger.log("update rate called");

		rateLoader.reset();

		Logger.log("selectedOffersFee = " + selectedBalance);
		Logger.log("feeInCents = " + fee);
		Logger.log("selectedOfferAutoRecharges = " + hasAutoRecharge);

		// "fee" is the cost in cents of the requested parking.
		boolean paidInFull = selectedBalance >= fee;
		if (paidInFull || hasAutoRecharge) {
			infoText += Strings.get(R.string.zcp_charging_info,
					DialogUtils.formatCents(fee));
			
			currentOffersView.removeAllViews();
			// Mark only the selected offers as selected.
			for (ZoneCashOffer offer : parkerOffers) {
				offer.setSelected(false);
				for (ZoneCashOffer selectedOffer : selectedOffers) {
					
					if (offer == selectedOffer) {
						offer.setSelected(true);
						break;
					}
				}
				offerRenderer.bind(currentOffersView, offer, this);
			}

			
			// A single selected offer is charged the whole fee as a type 2 payment.
			if (selectedOffers.size() == 1)
				rateLoader.sendPayment(
						"2",
						fee + "",
						selectedOffers.get(0).getId(),null);
				else {
					
					// Split the fee across the selected offers.
					int amountLeft = fee;
					int offerAmount = 0;
					int amountSubmitted = 0;
					for(ZoneCashOffer offer: selectedOffers)
					{
						int offerCharge =0;
						offerAmount = Integer.parseInt(offer.getCurrentBalance());
						amountSubmitted += offerAmount;
										
						int remainingAfter = fee - amountSubmitted;
						if(remainingAfter >=0) {
							amountLeft = remainingAfter;
							offerCharge = offerAmount;
						} else {
							offerCharge = amountLeft;
							amountLeft = 0;
						}
												
						rateLoader.sendPayment("2",
								offerCharge + "", 
							offer.getId(),
							null);
							

					}
								
				}
		} else {

			// The fee is not covered and no offer has auto recharge, so every offer is redrawn as
			// selected.
			showOffers(true);

			// We want to let the user know what the charge is.
			if (operatorSettings.ccStatus() == 1) {
				infoText += Strings.get(R.string.zcp_charging_info,
						DialogUtils.formatCents(selectedBalance));

				// With card status 1, each selected offer gives its full balance and the card is
				// charged the rest, with offer id 0. Example: a fee of 500 and a balance of 350
				// give a card charge of 150.
				int remaining = fee - selectedBalance;
				infoText += " "
						+ Strings.get(R.string.zco_using_card_for_remainder,
								DialogUtils.formatCents(remaining));

				for (ZoneCashOffer selectedOffer : selectedOffers) {
					rateLoader.sendPayment("2",
							selectedOffer.getCurrentBalance(), selectedOffer.getId(),
							null);
				}

				// don't send offerId on cc payment
				rateLoader.sendPayment("1",
						remaining + "", "0",null);

			} else {
				// Zone cash doesn't cover the fee and card billing is off.
				infoText += String
						.format(Strings
								.get(R.string.zco_insufficient_funds_message),
								DialogUtils.formatCents(fee),
								DialogUtils.formatCents(selectedBalance));
				infoText += "\n";

				// Without card billing the shortfall blocks parking: the message states the fee
				// and the balance, and Start Parking is disabled.
				startParkingButton.setEnabled(false);
				startParkingButton.setTextColor(getResources().getColor(R.color.button_text_color_disabled));
			}
		}

		if (!infoText.equals("")) {
			rateDesc.setVisibility(View.VISIBLE);
			rateDesc.setText(infoText);
		}
		
		dismissLoading();
		// A single selected offer goes straight on to confirmation; with several, the scroll view
		// is shown so the user can press Start Parking.
		if(selectedOffers.size() == 1) {
			confirmStartParking();
		}else {
			scrollView.setVisibility(View.VISIBLE);
		}
	}
	
	final void dismissLoading()
	{
		// The null and isShowing checks cover the case where clearDialogs has run or the dialog is
		// already closed; any exception from dismiss is ignored.
		try {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
				
			}			
		} catch (Exception e) {
			// nothing
		}
	}
	@Override
	public void clearDialogs()
	{
		// Drops the dialog references; later dismissLoading calls then skip the loading dialog.
		loadingDialog = null;
		rateDialog = null;
		saveDialog = null;
		updatingDialog = null;
		extendDialog = null;
	}

	
}
