/*
 * Lets the user pick a parking duration from shortcut options, either to start a new parking
 * session or to extend an existing parker entry. onCreate picks the mode from the intent extras,
 * and populateHeaders fills the header text and starts a background loader. handleResult hands an
 * ApiResponse to the UI thread, and buildShortcuts renders whatever is in shortcutOptions. A
 * chosen shortcut writes its duration or end time and its server time into SessionManager, then
 * either sends an extend request or moves on to payment. onDurationPicked instead opens
 * DurationActivity with the option's increment and min/max limits.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.shortcut.ShortcutBuilder;
import com.veldavik.mobile.shortcut.ShortcutListener;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.DurationRequest;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkerEntry;
import com.veldavik.mobile.util.ParkerSession;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.util.ShortcutOption;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class DurationShortcutActivity extends BaseActivity implements
		ShortcutListener {

	/**
	 * Created once per activity instance and used by buildShortcuts in both start and extend mode.
	 */
	private ShortcutBuilder shortcutBuilder = new ShortcutBuilder(this);
	/**
	 * End time of the chosen end-time shortcut; it stays null for duration shortcuts.
	 */
	private Date selectedDate;
	/**
	 * Seconds of the chosen duration shortcut (type 1), reused when the extend request is sent.
	 */
	private long selectedSeconds;
	private AppConfig parkingConfig;
	private TextView durationHeaderView, convFeeWaiverView;
	private ProgressDialog progressDialog;

	/**
	 * convFeeWaived holds the builder's return value and decides whether the fee waiver text is
	 * shown.
	 */
	boolean initialized = false, convFeeWaived = false;
	boolean isExtending = false;
	/**
	 * When true, buildShortcuts does not auto-select a lone shortcut, so a user who came back here
	 * is not pushed forward again.
	 */
	private boolean navBack = false;

	/**
	 * buildShortcuts inspects this list, and null, empty and single-entry lists each take a
	 * different path there.
	 */
	ArrayList<ShortcutOption> shortcutOptions;
	ArrayList<ParkerEntry> shortcutList;
	ParkerSession parkingSession;

	/**
	 * The entry being extended; it is set only when an id match is found, which is also what sets
	 * isExtending.
	 */
	ParkerEntry parkerEntry;
	String pendingValue;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		screenType = ScreenType.OTHER;
		setContentView(R.layout.activity_duration_shortcut);
		setupUI(findViewById(R.id.parent));
		Intent intent = getIntent();
		ArrayList<ParkerEntry> parkerEntries = SessionManager.getParkerEntries();
		Bundle extras = getIntent().getExtras();

		// Extend mode needs both the "extendParking" extra and an entry whose id matches
		// "parkerentryid". If no entry matches, the screen runs in start mode instead.
		if (intent.hasExtra("extendParking") && parkerEntries != null) {
			for (ParkerEntry parkerEntry : parkerEntries) {
				if (parkerEntry.getId() == extras.getInt("parkerentryid")) {
					isExtending = true;
					this.parkerEntry = parkerEntry;
					break;
				}
			}
		}

		navBack = false;
		if (intent.hasExtra("navBack")) {
			navBack = true;
		}
		populateHeaders();
	}

	@Override
	public void onNavigateBack() {
		if (isExtending) {
			finish();
		} else {
			// In start mode, back returns to the screen that chose the location: space-based
			// sessions go to SpaceActivity, all others go to LpnActivity.
			if (SessionManager.getParkerSession().getType().equals("space base")) {
				startSpaceActivity();
			} else {
				startLpnActivity();
			}
		}
	}

	public void startSpaceActivity() {
		Intent intent = new Intent(this, SpaceActivity.class);
		startActivity(intent);
		finish();
	}

	public void startLpnActivity() {
		Intent intent = new Intent(this, LpnActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Uses parkerEntry's id, so this only works in extend mode, where parkerEntry is set.
	 */
	public void startSessionActivity() {
		Intent intent = new Intent(this, SessionActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("parkerentryid", parkerEntry.getId());
		startActivity(intent);
		finish();
	}

	@Override
	public void onNavigateNext() {
	}

	/**
	 * Takes Activity to the previous Activity
	 */
	public void onBackButtonClick(View view) {
		onNavigateBack();
	}

	/**
	 * Sets up the progress dialog and the header texts, then starts loading
	 * the shortcuts
	 */
	private void populateHeaders() {

		String progress_msg = Strings.get(R.string.dsw_progress_message)
				+ "...";
		progressDialog = DialogUtils.createProgressDialog(this, progress_msg);

		durationHeaderView = (TextView) findViewById(R.id.durationHeader);
		convFeeWaiverView = (TextView) findViewById(R.id.convFeeWaiverText);

		String durationHeaderText = null;

		TextView viewHeaderView = (TextView) findViewById(R.id.viewHeader);

		// If the operator settings cannot be parsed, a default AppConfig is used so the headers
		// can still be built.
		try {
			JSONObject settingsJson = new JSONObject(
					AppPrefs.getOperatorSettingsJson(this));
			parkingConfig = new AppConfig(settingsJson);
		} catch (Exception e) {
			e.printStackTrace();
			parkingConfig = new AppConfig();
		}

		if (isExtending) {
			durationHeaderText = Strings.get(R.string.dpa_extend_info);
			parkingSession = SessionManager.getParkerSession();
			viewHeaderView
					.setText(Strings.get(R.string.dsw_selection_duration_extend_title));
		} else {
			viewHeaderView
					.setText(Strings.get(R.string.dsw_selection_duration_title));

			parkingSession = SessionManager.getParkerSession();
			String zoneLabel = null;
			// A selected zone takes precedence over the session's own number and name.
			if (SessionManager.getSelectedZone() != null) {
				// With display mode "name" the label is just the name; otherwise it is the number
				// followed by the name, e.g. "12 (North)".
				if (parkingConfig.getZoneDisplayMode().equals("name"))
					zoneLabel = SessionManager.getSelectedZone()
							.getName();
				else
					zoneLabel = SessionManager.getSelectedZone()
							.getNumber()
							+ " ("
							+ SessionManager.getSelectedZone().getName()
							+ ")";

			} else {
				if (parkingConfig.getZoneDisplayMode().equals("name"))
					zoneLabel = parkingSession.getName();
				else
					zoneLabel = parkingSession.getNumber()
							+ " ("
							+ parkingSession.getName()
							+ ")";
			}
			String spaceNumber = null;
			// Space-based sessions show the space number; other sessions show the plate followed
			// by its state.
			if (parkingSession.getType().equals("space base"))
				spaceNumber = Strings.get(R.string.dsw_space) + " " + SessionManager.getSpaceNumber();
			else
				spaceNumber = Strings.get(R.string.dsw_plate)
						+ " "
						+ SessionManager.getLpn()
						+ " "
						+ SessionManager.getState();

			// The localized template takes two arguments, the zone label and then the space or
			// plate text.
			durationHeaderText = String.format(Strings.get(R.string.dsw_select_duration_label_display),
					zoneLabel, spaceNumber);
		}
		durationHeaderView.setText(durationHeaderText);

		// Loading starts only after parkingConfig and parkingSession are set, because
		// buildShortcuts reads parkingSession for the fee text.
		startLoading();
	}

	/**
	 * Shows the progress dialog and loads the shortcuts on a background thread
	 */
	private void startLoading() {
		// The dialog is shown before the thread starts, and buildShortcuts dismisses it once the
		// shortcuts are rendered.
		progressDialog.show();
		Thread t;
		if (isExtending)
			t = new Thread(new ExtendLoader(this));
		else
			t = new Thread(new StartLoader(this));

		t.start();

	}

	/**
	 * Background threads must not touch views, so the response is passed to ResultHandler and runs
	 * on the UI thread.
	 */
	void handleResult(ApiResponse result) {
		runOnUiThread(new ResultHandler(this, result));
	}

	/**
	 * Builds the shortcut views, shows the fee waiver text and handles the
	 * single and empty shortcut cases
	 */
	final void buildShortcuts() {
		if (isExtending) {
			Logger.log("building shortcuts for extendparking");
			convFeeWaived = shortcutBuilder.buildExtendShortcuts(R.id.rateShortcutsView, this,
					true, shortcutOptions, parkerEntry);
		} else {
			Logger.log("building shortcuts for startparking");
			convFeeWaived = shortcutBuilder.buildStartShortcuts(R.id.rateShortcutsView, this);
		}

		// Clears any end time left over from an earlier choice before the user picks again.
		selectedDate = null;
		SessionManager.setEndTime((Date) selectedDate);
		if (convFeeWaived) {
			String waiveText = String.format(
					Strings.get(R.string.dpa_conv_fee_waive),
					DialogUtils.formatCents(parkingSession.getConvenienceFee()));
			convFeeWaiverView.setText(waiveText);
			convFeeWaiverView.setVisibility(View.VISIBLE);
		} else {
			convFeeWaiverView.setVisibility(View.GONE);
		}

		try {

			// Dismissing can throw if the window has already gone away, so any exception here is
			// swallowed.
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}

		} catch (Exception e) {
		}

		/*
		 * Jump to the shortcut if it is the only one and its type is not 2
		 */
		if (shortcutOptions != null && shortcutOptions.size() == 1
				&& !navBack) {
			if (shortcutOptions.get(0).getType() != 2) {
				onShortcutSelected(null, shortcutOptions.get(0));
			}
		}

		// In extend mode an empty list shows the "no shortcuts" dialog, and a non-empty list shows
		// nothing. A null list, or an empty list in start mode, shows the lockout dialog.
		if (shortcutOptions != null && shortcutOptions.size() == 0 && isExtending) {
			DialogUtils
					.showDialog(this,
							Strings.get(R.string.spw_no_shortcuts_title),
							Strings.get(R.string.spw_no_shortcuts_message),
							true,
							new NoShortcutsListener(this));
		} else if (shortcutOptions != null && shortcutOptions.size() != 0) {
		} else {
			DialogUtils
					.showDialog(this,
							Strings.get(R.string.zw_lockout_title),
							Strings.get(R.string.zw_lockout_description), true,
							new LockoutListener(this));
		}
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public void onShortcutSelected(View actionView, ShortcutOption option) {
		// Type 1 carries a duration in seconds as a string, e.g. "3600" becomes 3600 and clears
		// the end time. Any other type carries an end time and sets the duration to 0. If that end
		// time fails to parse, selectedDate keeps its earlier value.
		if (option.getType() == 1) {
			selectedSeconds = Long.parseLong(option.getDuration());
			SessionManager.setDuration((int) selectedSeconds);
			SessionManager.setEndTime((Date) null);
		} else {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			try {
				selectedDate = (Date) dateFormat.parse(option.getEndTime());
				SessionManager.setEndTime((Date) selectedDate);

			} catch (ParseException e) {
				e.printStackTrace();
			}
			SessionManager.setDuration(0);
		}

		// Both timestamps use the pattern "yyyy-MM-dd HH:mm:ss" and are read in the device's
		// default time zone.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date nowTime = (Date) dateFormat.parse(option.getServerTime());
			SessionManager.setServerTime((Date) nowTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		// In extend mode the server time just stored is cleared again, and the request carries
		// either the seconds or the end date depending on the option type.
		if (isExtending) {
			SessionManager.setServerTime((Date) null);
			DurationRequest request = new DurationRequest(this, this);
			if (option.getType() == 1) {
				request.extendByDuration((int) (selectedSeconds), parkerEntry);
			} else {
				Logger.log("duration");
				request.extendUntil((Date) selectedDate, parkerEntry);
			}
		} else
			startPaymentMethod();

	}

	private void startPaymentMethod() {
		Intent intent = new Intent(this, PaymentMethodActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onDurationPicked(View actionView, ShortcutOption option) {

		// The picker's limits travel to DurationActivity as extras under the keys below.
		int incrementMinutes = option.getIncrementMinutes();
		int maxSeconds = option.getMaxSeconds();
		int minSeconds = option.getMinSeconds();

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date nowTime = (Date) dateFormat.parse(option.getServerTime());
			SessionManager.setServerTime((Date) nowTime);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		Bundle b = new Bundle();
		b.putInt("incremental_minutes", incrementMinutes);
		b.putInt("maximum_seconds", maxSeconds);
		b.putInt("minimum_seconds", minSeconds);
		// Extend mode also passes the flag and entry id, so DurationActivity extends the same
		// entry.
		if (isExtending) {
			SessionManager.setServerTime((Date) null);
			b.putBoolean("extendParking", true);
			b.putInt("parkerentryid", parkerEntry.getId());
		}
		startDurationActivity(b);
	}

	private void startDurationActivity(Bundle b) {
		Intent intent = new Intent(this, DurationActivity.class);
		intent.putExtras(b);
		startActivity(intent);
		finish();
	}

	@Override
	public void clearDialogs() {
		// Drops the dialog reference; buildShortcuts checks for null before dismissing.
		progressDialog = null;
	}
}
