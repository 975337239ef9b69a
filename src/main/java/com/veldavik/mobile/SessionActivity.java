/*
 * Shows one active parking session: a countdown of the time left, the zone and location text, and
 * buttons to refresh, extend, validate and get zone info. onCreate picks the entry by the
 * "parkerentryid" in the intent extras or saved state; with no bundle but an active session, it
 * asks the server to start parking. Every server call here runs on a new background thread and
 * hands its ApiResponse back through runOnUiThread. A session load syncs the data, reselects
 * currentEntry and calls refreshUi, which restarts the CountDownTimer. Local broadcasts with
 * EXTEND_EVENT_ACTION move the entry's end time and redraw.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiRequest;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.net.Invoker;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.ConfirmDialog;
import com.veldavik.mobile.util.ConfirmDialog.OnDoneButtonClickListener;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.DialogUtils.DialogListener;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkerEntry;
import com.veldavik.mobile.util.ParkerSession;
import com.veldavik.mobile.util.ParkingDataSync;
import com.veldavik.mobile.util.ParkingLimit;
import com.veldavik.mobile.util.SessionManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on state and hooks from BaseActivity: screenType, overlayShown, getSlidingMenu, setupUI,
 * onParkingChanged and the clearDialogs override.
 */
public class SessionActivity extends BaseActivity {

	public static final String TAG = "Session Activity";

	private TextView headerText;
	LinearLayout sessionDetails;
	TextView locationText;
	Button validateButton;
	private Drawable validateBackground;
	Button extendButton;

	static LayoutInflater layoutInflater = null;

	/**
	 * Serves both as the CountDownTimer tick interval and as the unit divisor in
	 * updateTimerDisplay.
	 */
	int MILLIS_PER_SECOND = 1000;

	private TextView daysText;
	private TextView hoursText;
	private TextView minutesText;
	private TextView secondsText;

	private LinearLayout daySection;
	private LinearLayout dayHourPadding;
	private LinearLayout minuteSecondPadding;
	private LinearLayout secondSection;

	LinearLayout timerView;
	private CountDownTimer durationTimer;

	private ProgressDialog startDialog;
	private ProgressDialog refreshDialog;
	private ConfirmDialog cardSetupDialog;
	private ProgressDialog zoneDialog;

	/**
	 * Snapshot of SessionManager's entries taken in onCreate and searched for the requested entry
	 * id.
	 */
	private ArrayList<ParkerEntry> parkerEntries;

	boolean destroyed = false;

	TextView zoneText;
	private TextView overlayValidate;
	private ImageView curvedArrow;
	private static final int REQUEST_CODE = 1;
	public static final String EXTEND_EVENT_ACTION = "EXTEND_EVENT";
	FrameLayout swipeOverlay;

	/**
	 * The entry on screen. onCreate sets it when the requested id matches, and loadParkingSession
	 * sets or refreshes it, so it stays null until one of them does.
	 */
	ParkerEntry currentEntry;

	/**
	 * One-based index of currentEntry in the entry list, shown after the header text.
	 */
	int position;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initHooks();

		setContentView(R.layout.activity_session);
		screenType = ScreenType.SESSION_ACTIVITY;
		setupUI(findViewById(R.id.parent));
		bindViews();
		// Registered here and unregistered in onDestroy, so extension broadcasts reach this
		// activity only while it exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(extendReceiver, new IntentFilter(EXTEND_EVENT_ACTION));
		Logger.log("session activity started");
		Logger.log("visibility of overlay here = "+swipeOverlay.getVisibility());
		parkerEntries = SessionManager.getParkerEntries();

		Bundle bundle;
		// Intent extras take precedence; saved state is used only when the intent carries no
		// extras.
		Bundle extras = getIntent().getExtras();
		if (extras == null) {
			Logger.log(TAG, "Using savedInstanceState");
			bundle = savedInstanceState;
			if (savedInstanceState != null) {
				if (savedInstanceState.containsKey("parkerentryid")) {
					Logger.log(TAG, "Saved parkerentryid:" + savedInstanceState.getInt("parkerentryid"));
				}
				if (savedInstanceState.containsKey("isExtend")) {
					Logger.log(TAG, "Saved isExtend:" + savedInstanceState.getBoolean("isExtend"));
				}

			}
		} else {
			bundle = extras;
		}

		// Counts one-based while scanning. Example: entries with ids 7, 9 and 12 and a requested
		// id 12 advance position past 7 and 9, so the header reads "... 3". If no id matches,
		// currentEntry stays null and position ends at size plus one.
		position = 1;
		if (bundle != null) {
			if (bundle.containsKey("parkerentryid")) {
				if(parkerEntries !=null && parkerEntries.size()>0) {
					for (ParkerEntry entry : parkerEntries) {
						if (entry.getId() == bundle.getInt("parkerentryid")) {
							currentEntry = entry;
							headerText.setText(Strings.get(R.string.sm_active_session)+" "+position);
							break;
						}
						position = position + 1;
					}
				}
				// Only the presence of the key matters, not its boolean value; the session is then
				// reloaded with the refresh dialog shown.
				if (bundle.containsKey("isExtend")) {
					loadSession(true);
				}
			}
		} else if (SessionManager.hasActiveSession()) {
			startParking();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Copies the id and the extend flag out of the intent so that a recreation without extras
		// can recover them. loadParkingSession writes the chosen entry id into the intent, so that
		// choice is saved as well.
		if (getIntent().getExtras() != null) {
			if (getIntent().getExtras().containsKey("parkerentryid")) {
				Logger.log(TAG, "Saving parkerentryid");
				outState.putInt("parkerentryid", getIntent().getExtras().getInt("parkerentryid"));
			}
			if (getIntent().getExtras().containsKey("isExtend")) {
				outState.putBoolean("isExtend", getIntent().getExtras().getBoolean("isExtend"));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.log("session activity started");

	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.log("session activity stopped");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.log("****session activity resumed updating UI***");
		// Restarts the countdown from the current clock on every resume, so time spent in the
		// background is reflected.
		refreshUi();

	}

	@Override
	public void onPause() {
		super.onPause();
		// Closes the start and card-setup dialogs so they are not left showing while the activity
		// is in the background.
		if (startDialog != null) {
			dismissStartDialog();
		}
		if (cardSetupDialog != null) {
			dismissCardSetupDialog();
		}

		Logger.log("session activity paused");

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(extendReceiver);
		// Cancelling stops further ticks from writing to the views of a destroyed activity.
		if (durationTimer != null) {
			durationTimer.cancel();
		}
		Logger.log("->session activity destroyed");
	}

	private void initHooks() {

	}

	private void showCardSetupDialog() {
		// The done button leads to the payment screen; the dialog can be cancelled without doing
		// anything.
		cardSetupDialog = new ConfirmDialog(this, 0, "", Strings.get(R.string.sw_payment_card_setup_dialog), new OnDoneButtonClickListener() {
			@Override
			public void onDoneButtonClicked() {
				openPaymentScreen();
			}
		});
		cardSetupDialog.setCancelable(true);
		cardSetupDialog.show();
	}

	public void openPaymentScreen() {
		Intent intent = new Intent(this, PaymentActivity.class);
		intent.putExtra("missingCardOnFile", true);
		// Request code 0 is not REQUEST_CODE, so onActivityResult does not reload the session when
		// the payment screen returns.
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.log(TAG, "on activity result called");
		// Only a return from the validation screen, which was started with REQUEST_CODE, reloads
		// the session.
		if (requestCode == REQUEST_CODE) {
            reloadSession();
		}
	}

	private void startParking() {
		Logger.log("call to startParking()");

		// The start dialog may have been nulled by clearDialogs, so it is recreated before being
		// shown.
		resetStartDialog();
		startDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				final ApiResponse response = ApiClient.startParkingSession();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						handleStartParkingResponse(response);
					}
				});
			}
		}).start();
	}

	/**
	 * On status 200, clears the refresh flag and the stored session and reloads the session from
	 * the server; the start dialog stays open until parseSessionResponse closes it. Any other
	 * status closes the dialog and maps "errorcode" to a dialog whose done button moves to the
	 * zone, payment or duration screen. Any exception, such as a missing key or a failed cast,
	 * ends in the generic technical-difficulties dialog with no follow-up action.
	 */
	private void handleStartParkingResponse(ApiResponse response) {
		JSONObject responseObject = response.json;

		try {
			// Compares with a boxed Integer, so only a numeric 200 in the JSON matches; a string
			// "200" falls into the error branch.
			if (responseObject.get("status").equals(200)) {
				SessionManager.setRefreshNeeded(false);
				AppPrefs.clearSession(SessionActivity.this);
				reloadSession();

				onParkingChanged();
				onParkingStarted();
			} else {
				dismissStartDialog();

				Logger.log("error code received: " + Integer.parseInt(responseObject.get("errorcode").toString()));

				// The cast needs a numeric error code; a string value throws ClassCastException,
				// and the catch below turns it into the generic dialog.
				switch ((Integer) responseObject.get("errorcode")) {

				// Space lockout. The server's message and title are used when data has
				// "lockoutmessage"; "lockouttitle" must then be present as well, or getString
				// throws into the catch. Otherwise the zone lock message is shown with the space
				// lock title.
				case 311: {
					Logger.log("Error code space lockout: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					String errorMsg;
					String errorTitle;
					if (((JSONObject) responseObject.get("data")).has("lockoutmessage")) {
						errorMsg = ((JSONObject) responseObject.get("data")).getString("lockoutmessage");
						errorTitle = ((JSONObject) responseObject.get("data")).getString("lockouttitle");

					} else {
						errorMsg = String.format(Strings.get(R.string.csa_sp_zone_lock_error));
						errorTitle = String.format(Strings.get(R.string.csa_sp_space_lock_error_title));
					}
					DialogUtils.showDialog(this, errorTitle, errorMsg, true, new OnDoneButtonClickListener() {
						@Override
						public void onDoneButtonClicked() {
							openZoneScreen();
						}
					});
					break;
				}
				// Zone lockout follows the same pattern as 311, with the zone lock title as the
				// fallback.
				case 310: {
					Logger.log("Error code zone lockout: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					String errorMsg;
					String errorTitle;
					if (((JSONObject) responseObject.get("data")).has("lockoutmessage")) {
						errorMsg = ((JSONObject) responseObject.get("data")).getString("lockoutmessage");
						errorTitle = ((JSONObject) responseObject.get("data")).getString("lockouttitle");

					} else {
						errorMsg = String.format(Strings.get(R.string.csa_sp_zone_lock_error));
						errorTitle = String.format(Strings.get(R.string.csa_sp_zone_lock_error_title));
					}
					DialogUtils.showDialog(this, errorTitle, errorMsg, false, new OnDoneButtonClickListener() {
						@Override
						public void onDoneButtonClicked() {
							openZoneScreen();
						}
					});
					break;
				}

				// With no card on file, the done button opens the payment screen.
				case 101:
					Logger.log("Error code no payment card: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					DialogUtils.showDialog(this, Strings.get(R.string.csa_no_card_error_title), Strings.get(R.string.csa_sp_card_error), false, new OnDoneButtonClickListener() {

						@Override
						public void onDoneButtonClicked() {
							openPaymentScreen();
						}
					});
					break;
				// Codes 100, 104 and 851 all show the same authorization error and lead to the
				// payment screen.
				case 100:
					Logger.log("Error code transaction error: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					DialogUtils.showDialog(this, Strings.get(R.string.csa_sp_auth_error_title), Strings.get(R.string.csa_sp_auth_error), false, new OnDoneButtonClickListener() {

						@Override
						public void onDoneButtonClicked() {
							openPaymentScreen();
						}
					});
					break;
				case 104:
					Logger.log("Error code transaction error: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					DialogUtils.showDialog(this, Strings.get(R.string.csa_sp_auth_error_title), Strings.get(R.string.csa_sp_auth_error), false, new OnDoneButtonClickListener() {

						@Override
						public void onDoneButtonClicked() {
							openPaymentScreen();
						}
					});
					break;
				case 851:
					Logger.log("Error code transaction error: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					DialogUtils.showDialog(this, Strings.get(R.string.csa_sp_auth_error_title), Strings.get(R.string.csa_sp_auth_error), false, new OnDoneButtonClickListener() {

						@Override
						public void onDoneButtonClicked() {
							openPaymentScreen();
						}
					});
					break;
				// Codes 308 and 313 show a dialog only when data carries "reparktimeinmins".
				// Without it, nothing is shown, and the start dialog has already been closed.
				case 308: {
					Logger.log("Error code repark space time: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					if (((JSONObject) responseObject.get("data")).has("reparktimeinmins")) {
						// The value is converted to text and inserted into the localized message
						// through String.format.
						String reparktime = ((JSONObject) responseObject.get("data")).get("reparktimeinmins").toString();

						DialogUtils.showDialog(this, Strings.get(R.string.csa_zone_repark_error_title), String.format(Strings.get(R.string.sw_repark_time_error), reparktime), false, new OnDoneButtonClickListener() {

							@Override
							public void onDoneButtonClicked() {
								openZoneScreen();
							}
						});
					}
					break;
				}
				case 313: {

					Logger.log("Error code repark zone time: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					if (((JSONObject) responseObject.get("data")).has("reparktimeinmins")) {
						String reparktime = ((JSONObject) responseObject.get("data")).get("reparktimeinmins").toString();

						DialogUtils.showDialog(this, Strings.get(R.string.csa_zone_repark_error_title), String.format(Strings.get(R.string.sw_repark_time_error), reparktime), false, new OnDoneButtonClickListener() {

							@Override
							public void onDoneButtonClicked() {
								openZoneScreen();
							}
						});
					}
					break;
				}
				// Invalid space sends the user back to the zone screen.
				case 301:

					Logger.log("Error code invalid space: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					DialogUtils.showDialog(this, Strings.get(R.string.csa_sp_space_error_title), Strings.get(R.string.csa_sp_space_error), false, new OnDoneButtonClickListener() {

						@Override
						public void onDoneButtonClicked() {
							openZoneScreen();
						}
					});
					break;
				// Expired quoted prices send the user to the duration shortcut screen to pick a
				// duration again.
				case 813:

					Logger.log("Error code quoted prices expired: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					DialogUtils.showDialog(this, Strings.get(R.string.sa_quoted_time_expired_title), Strings.get(R.string.sa_quoted_time_expired_message), false, new OnDoneButtonClickListener() {
						@Override
						public void onDoneButtonClicked() {
							openDurationShortcut();
						}
					});
					break;
				// An invalid session shows no dialog and reloads the session from the server
				// instead.
				case 303:

					Logger.log("Error code invalid session: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					reloadSession();
					break;

				case 307:

					Logger.log("Error code max time error: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					if (((JSONObject) responseObject.get("data")).has("maxparkingtimeinsecs")) {
						String maxparkingtimeinsecs = ((JSONObject) responseObject.get("data")).get("maxparkingtimeinsecs").toString();
						// Converts seconds to whole minutes by integer division. For example, 5400
						// becomes 90, which DialogUtils.formatDuration then renders.
						Integer mins = Integer.parseInt(maxparkingtimeinsecs) / 60;
						DialogUtils.showDialog(this, Strings.get(R.string.csa_sp_duration_error_title), String.format(Strings.get(R.string.csa_sp_duration_max_error), DialogUtils.formatDuration(this, mins)), false, new OnDoneButtonClickListener() {

							@Override
							public void onDoneButtonClicked() {
								openZoneScreen();
							}
						});
					}
					break;
				case 306:

					Logger.log("Error code min park time error: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					if (((JSONObject) responseObject.get("data")).has("minparkingtimeinmins")) {
						// This limit already arrives in minutes, so it is inserted as is.
						String minParktimeMins = ((JSONObject) responseObject.get("data")).get("minparkingtimeinmins").toString();
						DialogUtils.showDialog(this, Strings.get(R.string.csa_sp_duration_error_title), String.format(Strings.get(R.string.csa_sp_duration_min_error), minParktimeMins), false, new OnDoneButtonClickListener() {

							@Override
							public void onDoneButtonClicked() {
								openDurationShortcut();
							}
						});
					}
					break;

				// Unknown codes show the technical-difficulties dialog and lead to the zone
				// screen.
				default:
					Logger.log("Error code default: " + Integer.parseInt(responseObject.get("errorcode").toString()));

					DialogUtils.showDialog(this, Strings.get(R.string.technical_difficulties_title), Strings.get(R.string.technical_difficulties), false, new OnDoneButtonClickListener() {

						@Override
						public void onDoneButtonClicked() {
							openZoneScreen();
						}
					});
					break;

				}
				Logger.log("Error code processed: " + Integer.parseInt(responseObject.get("errorcode").toString()));
			}
		} catch (Exception ex) {
			DialogUtils.showDialog(this, Strings.get(R.string.technical_difficulties_title), Strings.get(R.string.technical_difficulties), false, new OnDoneButtonClickListener() {

				@Override
				public void onDoneButtonClicked() {
				}
			});
		}
	}

	/**
	 * Called on the UI thread, so runOnUiThread runs the block at once. refreshUi may still see
	 * the old currentEntry here, because the reload started just before has not returned yet; its
	 * response redraws again.
	 */
	private void onParkingStarted() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				onNavigateNext();
				refreshUi();
				showOverlay();
			}
		});
	}

	@Override
	public void onNavigateBack() {
		Logger.log(TAG, "*Session activity is finished by this function call. NavigateBack*");
		finish();
	}

	/**
	 * Finishes after starting the zone screen, so back navigation does not return to this session
	 * screen.
	 */
	public void openZoneScreen() {
		Intent intent = new Intent(this, ZoneActivity.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Finishes for the same reason as openZoneScreen.
	 */
	public void openDurationShortcut() {
		Intent intent = new Intent(this, DurationShortcutActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onNavigateNext() {
	}

	private void bindViews() {

		overlayShown = true;
		getSlidingMenu().setTouchModeAbove(1);
		swipeOverlay = (FrameLayout) findViewById(R.id.swipe_overlay);
		Logger.log("visibility of overlay1 = "+swipeOverlay.getVisibility());
		overlayValidate = (TextView)findViewById(R.id.overlay_validate);
		curvedArrow = (ImageView)findViewById(R.id.curved_arrow_right);

		sessionDetails = (LinearLayout) findViewById(R.id.sessionDetails);

		zoneDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.zw_verifying_zone) + "...");

		locationText = (TextView) findViewById(R.id.locationText);
		zoneText = (TextView) findViewById(R.id.zoneText);
		extendButton = (Button) findViewById(R.id.btnExtendParking);
		validateButton = (Button) findViewById(R.id.btnValidateParking);
		// Keeps the original background so startDurationTimer can restore it after onFinish
		// swapped in the inactive drawable.
		validateBackground = validateButton.getBackground();
		timerView = (LinearLayout) findViewById(R.id.timerView);

		daySection = (LinearLayout) findViewById(R.id.timeSectionDayView);
		dayHourPadding = (LinearLayout) findViewById(R.id.timeSectionViewDayHourPadding);
		minuteSecondPadding = (LinearLayout) findViewById(R.id.timeSectionViewMinuteSecondPadding);
		secondSection = (LinearLayout) findViewById(R.id.timeSectionSecondView);

		daysText = (TextView) findViewById(R.id.durationTimerDays);
		hoursText = (TextView) findViewById(R.id.durationTimerHours);
		minutesText = (TextView) findViewById(R.id.durationTimerMinutes);
		secondsText = (TextView) findViewById(R.id.durationTimerSeconds);

		Typeface typeface = DialogUtils.getLightCondensedTypeface(getApplicationContext());
		TextView t1 = (TextView) findViewById(R.id.overlay_header);
		t1.setTypeface(typeface);
		TextView t2 = (TextView) findViewById(R.id.overlay_description);
		t2.setTypeface(typeface);
		TextView t3 = (TextView) findViewById(R.id.overlay_extend);
		t3.setTypeface(typeface);
		overlayValidate.setTypeface(typeface);
		TextView t5 = (TextView) findViewById(R.id.overlay_tap_to_close);
		t5.setTypeface(typeface);



		// Both progress dialogs are built up front; clearDialogs may later null them, and the show
		// paths recreate them when needed.
		startDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.sw_start_parking));

		refreshDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.sw_refresh_parking_dialog));

		((Button) findViewById(R.id.btnExtendParking)).setText(Strings.get(R.string.sw_extend_button_title));

		((Button) findViewById(R.id.btnValidateParking)).setText(Strings.get(R.string.sw_val_button_title));

		headerText = (TextView) findViewById(R.id.viewHeader);
	}

	@SuppressLint("SimpleDateFormat")
	private void refreshUi() {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				if (currentEntry != null) {
					Date startDate = DialogUtils.parseDate(currentEntry.getStartTime());
					Date endDate = DialogUtils.parseDate(currentEntry.getEndTime());

					Date now = new Date();
					now.setTime(now.getTime() + serverTimeOffset);

					// Only an expired session with a parking limit is adjusted. limitMillis holds
					// milliseconds (limit seconds times 1000). yesterNowTime is 24 hours before
					// now. Example: with a 3600 s limit and a session that ended 2 h ago, endTime
					// - yesterNowTime is 22 h, which is more than 1 h, so endDate becomes now
					// minus 1 h.
					if (endDate.before(now) && currentEntry.getParkingLimit() != null && currentEntry.getParkingLimit().getSeconds() != null) {
						long limitMillis = Long.parseLong(currentEntry.getParkingLimit().getSeconds()) * 1000;
						long endTime = endDate.getTime();
						long yesterNowTime = now.getTime() - (1000 * 60 * 60 * 24);
						if (limitMillis < (endTime - yesterNowTime)) {
							Logger.log("all products expired but was valid in last 24hours");
							endDate = new Date(now.getTime() - limitMillis);
							endTime = endDate.getTime();
						}

					}

					// Remaining can be zero or negative for an ended session; CountDownTimer then
					// finishes at once, showing zeros and disabling validation.
					long remaining = endDate.getTime() - now.getTime();
					long total = endDate.getTime() - startDate.getTime();
					// Guards the division below. When start and end coincide, total falls back to
					// the limit in milliseconds, or to 1 when there is no limit.
					if (total <= 0) {
						if (currentEntry != null && currentEntry.getParkingLimit() != null && currentEntry.getParkingLimit().getSeconds() != null) {
							total = Long.parseLong(currentEntry.getParkingLimit().getSeconds()) * 1000;
						} else {
							total = 1;
						}

					}

					// Integer percentage of the session left. Example: 900000 ms remaining of a
					// 3600000 ms total gives 25.
					int percentageLeft = (int) (remaining * 100 / total);

					ParkingLimit limit = currentEntry.getParkingLimit();
					// The parking-limit cap applies only when Strings.areFeaturesSet() returns
					// false.
					if (limit != null && limit.getSeconds() != null && !Strings.areFeaturesSet()) {

						// Compares the limit in seconds with the whole seconds left. Example: a
						// 3600 s limit with 7200000 ms remaining gives 3600 < 7200, so the
						// countdown is capped at 3600000 ms.
						if (Long.parseLong(limit.getSeconds()) < remaining / 1000) {
							long maxExtendTimeMillis = 1000 * Long.parseLong(limit.getSeconds());
							startDurationTimer(maxExtendTimeMillis, percentageLeft);
							startDurationTimer(maxExtendTimeMillis - 500, percentageLeft);
							startDurationTimer(maxExtendTimeMillis, percentageLeft);
						} else {
							// Because the multiplication comes first, the expression equals
							// remaining exactly.
							startDurationTimer(1000 * remaining / 1000, percentageLeft);
						}
					} else {
						startDurationTimer(1000 * remaining / 1000, percentageLeft);
					}

					String zoneName = currentEntry.getZone();
					zoneText.setText(zoneName);
					String locationName = "";
					// Uses the space id only when the space and its id exist and the id is not
					// empty; otherwise the space part stays empty.
					if (currentEntry.getSpace() != null && currentEntry.getSpace().getId() != null && !currentEntry.getSpace().getId().isEmpty()) {
						locationName = currentEntry.getSpace().getId();
					}
					// When the zone name equals the location id, only the space is shown. Example:
					// zone "A12", location "A12", space "7" shows "7"; a location "B3" would show
					// "B3 7".
					if (zoneName.equals(currentEntry.getLocationId())) {
						locationText.setText(locationName);
					} else {
						locationText.setText(currentEntry.getLocationId() + " " + locationName);

					}
					findViewById(R.id.btnRefreshParking).setVisibility(View.VISIBLE);
					findViewById(R.id.zoneInfoButton).setVisibility(View.VISIBLE);
					findViewById(R.id.btnValidateParking).setVisibility(View.VISIBLE);
					findViewById(R.id.btnExtendParking).setVisibility(View.VISIBLE);
					showOverlay();

				}

				// Converts days to seconds. For example, 3 days gives 259200.
				int secondsToShowRating = Strings.appRatingDaysTillRatingShown() * 24 * 3600;
				if (!AppPrefs.getRateAppShown(SessionActivity.this)) {
					SharedPreferences preferences = getSharedPreferences(AppConstants.PREFS_NAME, Context.MODE_PRIVATE);
					AppPrefs appPreferences = new AppPrefs(preferences);
					long numberOfLogins = appPreferences.getNumberOfLogins();
					// The prompt is considered only when the login count equals the configured
					// launch count exactly, and only when more time than the threshold has passed
					// since the first sign-in.
					if (numberOfLogins - Strings.appRatingNumberOfLaunches() == 0) {
						Date date = appPreferences.getFirstSigninDate();
						if ((new Date().getTime() - date.getTime()) / 1000 > secondsToShowRating) {
							showRateAppDialog();
						}
					}
				}
			}
		});
	}

	/**
	 * Records the prompt as shown before displaying it, so it is not offered again whichever
	 * button is pressed. The first listener opens the rating flow; the other two do nothing.
	 */
	protected void showRateAppDialog() {
		AppPrefs.setRateAppShown(SessionActivity.this, true);
		DialogUtils.showDialog(this, Strings.get(R.string.ratethisapp_title), Strings.get(R.string.ratethisapp_message), new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Strings.rateApp(SessionActivity.this);
			}
		}, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}, new OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
	}

	final void showOverlay(){
		Logger.log("showing overlay");
		// True once the overlay has been dismissed, so the automatic overlay appears only once.
		boolean overlayDismissed = AppPrefs.isOverlayDismissed(this);

		// Shown automatically only while not yet dismissed and only with an entry; the validate
		// hint and arrow appear only when the entry's overlay info is enabled.
		if(!overlayDismissed && currentEntry !=null) {
			if(currentEntry.getOverlayInfo() !=null && currentEntry.getOverlayInfo().isEnabled()){
				overlayValidate.setVisibility(View.VISIBLE);
				curvedArrow.setVisibility(View.VISIBLE);
			}else{
				overlayValidate.setVisibility(View.GONE);
				curvedArrow.setVisibility(View.GONE);
			}
			swipeOverlay.setVisibility(View.VISIBLE);
			swipeOverlay.bringToFront();
			// Marks the overlay as dismissed as soon as it is shown, so later refreshes hide it
			// rather than show it again.
			AppPrefs.setOverlayDismissed(this, true);
		}else {
			swipeOverlay.setVisibility(View.GONE);
		}
	}


	/**
	 * Both wrappers pass forceRefresh false; they differ only in whether the refresh dialog is
	 * shown.
	 */
	final void reloadSession() {
		loadSessionData(false, false);
	}

	private void loadSession(boolean showRefreshDialog) {
		loadSessionData(showRefreshDialog, false);
	}

	/**
	 * Loads the current parking session in the background and parses the
	 * response on the UI thread.
	 *
	 * @param showRefreshDialog whether the refresh dialog is shown while loading
	 * @param forceRefresh passed on to the response parser
	 */

	private void loadSessionData(boolean showRefreshDialog, final boolean forceRefresh) {
		Logger.log("---- Load current parking session----");
		if (showRefreshDialog) {
			// Recreated here because clearDialogs can null it.
			if (refreshDialog == null)
				refreshDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.sw_refresh_parking_dialog));
			refreshDialog.show();
		}
		new Thread(new Runnable() {

			@Override
			public void run() {
				final ApiResponse response = ApiClient.getSession();
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						parseSessionResponse(response, forceRefresh);
					}

				});
			}

		}).start();
	}

	/**
	 * Closes both progress dialogs first, which also ends the start dialog opened by startParking.
	 * Status 200 loads the session and 302 treats it as expired; any other status changes nothing.
	 * Any exception, including a null json or an error raised while loading the entries, shows a
	 * dialog whose done button retries with the refresh dialog.
	 */
	private void parseSessionResponse(ApiResponse response, boolean forceRefresh) {
		Logger.log("-------Parse Session Response----------");
		dismissStartDialog();
		dismissRefreshDialog();
		JSONObject responseObj = null;
		try {
			responseObj = response.json;

			if (responseObj.has("status")) {
				// optString turns a numeric status into text, so both 200 and "200" match here.
				if (responseObj.optString("status").equals(Integer.toString(200))) {
					loadParkingSession(responseObj);
				}
				if (responseObj.has("status")) {
					Logger.log("received session response with status");
					final String status = responseObj.optString("status");
					if (status.equals(Integer.toString(302))) {
						onSessionExpired();
					}
				}
			}
		} catch (Exception ex) {
			DialogUtils.showDialog(this, new DialogListener() {
				@Override
				public void onDone() {
					loadSession(true);
				}

				@Override
				public void onCancel() {
				}
			});
		}
	}

	/**
	 * Clears the cached entries and the loading flag, then leaves for the zone screen, which also
	 * finishes this activity.
	 */
	private void onSessionExpired() {
		SessionManager.setParkerEntries((ArrayList<ParkerEntry>) null);
		SessionManager.setLoadingSession(false);

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
			}
		});
		openZoneScreen();

	}

	/**
	 * Syncs the response into the session store and then reads the entries back from
	 * SessionManager. With no current entry, it picks the last entry and writes its id into the
	 * intent, so onSaveInstanceState saves that choice. Otherwise it swaps in the fresh object
	 * with the same id and updates position. An empty list makes get(-1) throw, which
	 * parseSessionResponse turns into its retry dialog.
	 */
	private void loadParkingSession(JSONObject data) throws JSONException {
		Logger.log("---------------Load parking session called--------------------");
		JSONObject sessionData = data.getJSONObject("data");
		ParkingDataSync.syncSession(data);
		Logger.log("loaded sessions successfully");
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Rebuilds the options menu so it reflects the newly synced session.
				invalidateOptionsMenu();
			}
		});
		ArrayList<ParkerEntry> entries = SessionManager.getParkerEntries();
		if(currentEntry ==null) {
			currentEntry = entries.get(entries.size()-1);
			getIntent().putExtra("parkerentryid",currentEntry.getId());
			position = entries.size();
			headerText.setText(Strings.get(R.string.sm_active_session)+" "+position);
		}else{
			for(int i=0; i<entries.size();i++){
				// Ids are compared with ==. If none matches, the old entry object and position are
				// kept.
				if(entries.get(i).getId() == currentEntry.getId()) {
					currentEntry = entries.get(i);
					position = i+1;
				}
			}


		}

		// Parking data and zones are synced from the "data" object before the screen is redrawn.
		ParkingDataSync.syncParkingData(this, sessionData);
		ParkingDataSync.syncZones(this, sessionData);

		refreshUi();
	}

	/**
	 * Reloads the session with the refresh dialog shown.
	 */
	public void onRefreshSession(View view) {
		loadSession(true);
	}

	public void onExtendParkingClick(View view) {
		extendParking();
	}

	/**
	 * Works out how many more minutes the session may be parked in its zone.
	 * If there are none, a dialog explains that the session cannot be
	 * extended; otherwise the duration screen is opened to extend it.
	 */
	private void extendParking() {
		// Example: a session from 10:00 to 11:00 lasts 60 minutes. A zone maximum of "7200"
		// seconds gives 120 minutes, which leaves 60, so the duration screen opens. A maximum of
		// "3600" leaves 0, so the refusal dialog appears.
		int maxParkingTime = 0;
		try {
			long currentParkingDuration;
			currentParkingDuration = (DialogUtils.parseDate(currentEntry.getEndTime()).getTime() - DialogUtils.parseDate(currentEntry.getStartTime()).getTime()) / 60000;
			int zoneMaxTime = Integer.parseInt(currentEntry.getMaxTime())/60;
			// No zone maximum: allow up to 99 days
			maxParkingTime = zoneMaxTime == 0 ? 99 * 24 * 60 : (int) (zoneMaxTime - currentParkingDuration);
			SessionManager.setZoneId(currentEntry.getZoneId());
			SessionManager.setSpaceId(currentEntry.getSpaceId());
			Logger.log("current Parking duration in mins = " + currentParkingDuration);
			Logger.log("zone max time in mins = " + zoneMaxTime);
		} catch (NullPointerException e) {
			//If anything goes wrong with getting request times use dialog to block extending.
			maxParkingTime = 0;
			Logger.log("SessionActivity", "extendParking() threw a NullPointerException. Not going to allow an extension");
		}
		// Zero or fewer minutes shows the "no extending" dialog.
		if (maxParkingTime <= 0) {
			DialogUtils.showDialog(this, Strings.get(R.string.sorry), Strings.get(R.string.sa_no_extending), true, new OnDoneButtonClickListener() {

				@Override
				public void onDoneButtonClicked() {
				}
			});
		} else {

			// Opens the duration screen in extend mode for this entry without finishing, so this
			// screen stays underneath.
			Intent extendIntent = new Intent(this, DurationShortcutActivity.class);
			extendIntent.putExtra("extendParking", true);
			extendIntent.putExtra("parkerentryid", currentEntry.getId());
			startActivity(extendIntent);
		}
	}

	/**
	 * Returns the parking limit in minutes, or 0 when there is no entry or no limit.
	 */
	final int getMaxParkingTime() {
		int maxParkingTime = 0;
		if (currentEntry != null) {

		ParkingLimit maxTime = currentEntry.getParkingLimit();
			if (maxTime != null) {
				maxParkingTime = Integer.parseInt(maxTime.getMinutes());
			}
		}

		return maxParkingTime;
	}

	/**
	 * Stores the zone's coordinates and looks up zones at that point; when the zone has no
	 * coordinates, it falls back to the user's stored location. With neither available, the zones
	 * are cleared and the validation screen is not opened.
	 */
	public void onValidationClick(View arg0) {
		String zoneLat = currentEntry.getZoneLat();
		String zoneLng = currentEntry.getZoneLng();
		Logger.log("---** zoneLat: " + zoneLat + " zoneLng: " + zoneLng);

		AppPrefs.setZoneLat(this, zoneLat);
		AppPrefs.setZoneLng(this, zoneLng);

		String userLat = AppPrefs.getLatitude(this);
		String userLng = AppPrefs.getLongitude(this);
		Logger.log("---** userLat: " + userLat + " userLng: " + userLng);

		if (zoneLat == null || zoneLng == null) {
			if (userLat == null || userLng == null) {
				SessionManager.setZones((JSONArray) null);
			} else {
				new Thread(new Runnable() {

					@Override
					public void run() {
						final ApiResponse response = ApiClient.getZonesForLocation(userLat, userLng);

						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								handleZonesResponse(response);
							}
						});
					}
				}).start();
			}
		} else {
			new Thread(new Runnable() {

				@Override
				public void run() {
					final ApiResponse response = ApiClient.getZonesForLocation(zoneLat, zoneLng);

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							handleZonesResponse(response);
						}

					});
				}
			}).start();

		}

	}

	/**
	 * Stores the zones returned on status 200 and null otherwise. A JSON error or a null body
	 * shows an error dialog, but the validation screen opens in every case. It is started with
	 * REQUEST_CODE, so returning from it reloads the session.
	 */
	protected void handleZonesResponse(ApiResponse response) {

		JSONObject responseObj = response.json;

		if (responseObj != null) {
			try {
				if (responseObj.getInt("status") == 200) {
					JSONArray zones = responseObj.getJSONArray("data");
					SessionManager.setZones(zones);
				} else {
					SessionManager.setZones((JSONArray) null);
				}
			} catch (JSONException e) {
				DialogUtils.showDialog(this, Strings.get(R.string.technical_difficulties_title), Strings.get(R.string.technical_difficulties), true, new OnDoneButtonClickListener() {

					@Override
					public void onDoneButtonClicked() {
					}
				});

			}
		} else {
			DialogUtils.showErrorDialog(this);
		}

		Intent intent = new Intent(this, ValidationActivity.class);
		intent.putExtra("parkerentryid", currentEntry.getId());
		startActivityForResult(intent, REQUEST_CODE);

	}

	/**
	 * The offset is the entry timestamp minus the server time, and refreshUi adds it to the device
	 * clock. Example: an entry timestamp 5 s after servertime gives an offset of 5000 ms.
	 */
	private void handleTimeSync(JSONObject data) {
		if (data.has("status") && data.optString("status").equals(Integer.toString(200))) {
			Date entryTimestamp = DialogUtils.parseDate(currentEntry.getTimestamp());
			Date serverTime = DialogUtils.parseDate(data.optString("servertime"));
			serverTimeOffset = entryTimestamp.getTime() - serverTime.getTime();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				refreshUi();
			}
		});
	}

	/**
	 * Starts at zero, so refreshUi uses the plain device clock until handleTimeSync sets it.
	 */
	Long serverTimeOffset = 0L;

	/**
	 * Cancels any running timer so only one countdown updates the views. It re-enables validation
	 * and restores its saved background, then ticks once per second. onFinish shows zeros and
	 * greys out the validate button.
	 */
	public void startDurationTimer(final long timeLeft, final int percentageLeft) {
		Logger.log("duration timer value in ms= " + timeLeft);
		if (durationTimer != null) {
			durationTimer.cancel();
		}
		validateButton.setClickable(true);
		validateButton.setEnabled(true);
		validateButton.setBackgroundDrawable(validateBackground);

		durationTimer = new CountDownTimer(timeLeft, MILLIS_PER_SECOND) {
			@Override
			public void onTick(long millisUntilFinished) {
				updateTimerDisplay(millisUntilFinished);
			}

			@SuppressWarnings("deprecation")
			@Override
			public void onFinish() {
				updateTimerDisplay(0);
				validateButton.setClickable(false);
				validateButton.setEnabled(false);
				validateButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.main_button_inactive));
			}

		};
		durationTimer.start();

	}

	private void updateTimerDisplay(final long millisUntilFinished) {
		// Splits milliseconds into fields. Example: 90061000 ms gives 1 day, 1 hour, 1 minute and
		// 1 second.
		int seconds = (int) (millisUntilFinished / MILLIS_PER_SECOND) % 60;
		int minutes = (int) ((millisUntilFinished / (MILLIS_PER_SECOND * 60)) % 60);
		int hours = (int) ((millisUntilFinished / (MILLIS_PER_SECOND * 60 * 60)) % 24);
		int days = (int) (millisUntilFinished / (MILLIS_PER_SECOND * 60 * 60 * 24));

		// Pads to two digits; a day count of 100 or more shows all its digits.
		String secondsStr = seconds >= 10 ? seconds + "" : "0" + seconds;
		String minutesStr = minutes >= 10 ? minutes + "" : "0" + minutes;
		String hoursStr = hours >= 10 ? hours + "" : "0" + hours;
		String daysStr = days >= 10 ? days + "" : "0" + days;

		daysText.setText(daysStr);
		hoursText.setText(hoursStr);
		minutesText.setText(minutesStr);
		secondsText.setText(secondsStr);

		updateTimerVisibility(millisUntilFinished);
	}

	private void updateTimerVisibility(final long millisUntilFinished) {
		int days = (int) (millisUntilFinished / (MILLIS_PER_SECOND * 60 * 60 * 24));

		// From one full day upward, days are shown and seconds hidden; below that, seconds are
		// shown and days hidden.
		if (days >= 1) {
			daySection.setVisibility(View.VISIBLE);
			dayHourPadding.setVisibility(View.VISIBLE);
			minuteSecondPadding.setVisibility(View.GONE);
			secondSection.setVisibility(View.GONE);
		} else {
			daySection.setVisibility(View.GONE);
			dayHourPadding.setVisibility(View.GONE);
			minuteSecondPadding.setVisibility(View.VISIBLE);
			secondSection.setVisibility(View.VISIBLE);
		}

	}

	public void onInfoButtonClick(View view) {
		zoneDialog.show();
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Builds the zone-info request for the entry's zone and runs it through an Invoker
				// off the UI thread.
				ApiRequest request = ApiClient.getZoneInfo(currentEntry.getZoneId(), ApiClient.InvalidTokenId);
				Invoker invoker = new Invoker();
				final ApiResponse response = invoker.invoke(request);
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						handleZoneInfoResponse(response);
					}

				});
			}

		}).start();
	}

	final void dismissZoneDialog() {
		// Any exception from dismissing, for example once the dialog's window is gone, is
		// swallowed; the same holds for the other dismiss helpers.
		try {
			if (zoneDialog != null && zoneDialog.isShowing()) {
				zoneDialog.dismiss();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Status 200 parses the session and shows the zone's info text, using a fixed message when the
	 * text is empty; with no zone, nothing is shown. Other statuses go to handleZoneError. A JSON
	 * error or a null body closes the dialog and shows the generic error.
	 */
	private void handleZoneInfoResponse(ApiResponse response) {

		JSONObject responseObj = response.json;

		if (responseObj != null) {
			try {
				if (responseObj.getInt("status") == 200) {

					dismissZoneDialog();

					ParkerSession session = new ParkerSession(responseObj.getJSONObject("data"));
					if (session.getZone() != null) {
						String info = session.getZone().getInfo();
						if (info.equals("")) {
							info = Strings.get(R.string.no_zone_information_available);
						} else {
							info = session.getZone().getInfo();
						}
						DialogUtils.showAlert(SessionActivity.this, Strings.get(R.string.zi_title), info);
					}
				} else {
					// getString turns a numeric status into text, which handleZoneError compares
					// with "404".
					handleZoneError(responseObj.getString("status"));
				}

			} catch (JSONException e) {
				dismissZoneDialog();
				DialogUtils.showErrorDialog(SessionActivity.this);
			}
		} else {
			dismissZoneDialog();
			DialogUtils.showErrorDialog(SessionActivity.this);
		}

	}

	/**
	 * Always closes the progress dialog, but shows an alert only for status "404".
	 */
	private void handleZoneError(String status) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissZoneDialog();
			}
		});

		if (status.equals("404")) {
			DialogUtils.showAlert(SessionActivity.this, Strings.get(R.string.zw_error_title), Strings.get(R.string.zw_error_message));
		}
	}

	/**
	 * Unlike showOverlay, this neither checks nor sets the dismissed flag, so the help button can
	 * reopen the overlay at any time.
	 */
	public void onHelpClick(View view) {
		if(currentEntry.getOverlayInfo() !=null && currentEntry.getOverlayInfo().isEnabled()){
			overlayValidate.setVisibility(View.VISIBLE);
			curvedArrow.setVisibility(View.VISIBLE);
		}else{
			overlayValidate.setVisibility(View.GONE);
			curvedArrow.setVisibility(View.GONE);
		}
		swipeOverlay.setVisibility(View.VISIBLE);
		swipeOverlay.bringToFront();


	}

	/**
	 * Hides the clicked view and records the dismissal, so refreshUi keeps the overlay hidden
	 * afterwards.
	 */
	public void onOverlayClicked(View v){
		v.setVisibility(View.GONE);
		AppPrefs.setOverlayDismissed(this, true);
	}

	/**
	 * Takes the new end date from the "extendDate" extra, stores it on the entry as text and
	 * redraws. LocalBroadcastManager delivers on the main thread, so the views can be changed
	 * here.
	 */
	private BroadcastReceiver extendReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Date extendDate = (Date) intent.getSerializableExtra("extendDate");
			Logger.log(extendDate+"");
			currentEntry.setEndTime(DialogUtils.convertToDate(extendDate));
			refreshUi();
			// Sets only the validate hint and arrow; the overlay's own visibility was already
			// decided by the showOverlay call inside refreshUi.
			if(currentEntry.getOverlayInfo() !=null && currentEntry.getOverlayInfo().isEnabled()){
				overlayValidate.setVisibility(View.VISIBLE);
				curvedArrow.setVisibility(View.VISIBLE);
			}else{
				overlayValidate.setVisibility(View.GONE);
				curvedArrow.setVisibility(View.GONE);
			}


		}
	};



	final void dismissCardSetupDialog() {
		try {
			if (cardSetupDialog != null && cardSetupDialog.isShowing()) {
				cardSetupDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Makes the start dialog again once clearDialogs has dropped it.
	 */
	private void resetStartDialog() {
		if (startDialog == null)
			startDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.sw_start_parking));
	}

	private void dismissStartDialog() {
		try {
			if (startDialog != null && startDialog.isShowing()) {
				startDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	private void dismissRefreshDialog() {
		try {
			if (refreshDialog != null && refreshDialog.isShowing()) {
				refreshDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Drops only the start and refresh dialogs; resetStartDialog and loadSessionData rebuild them
	 * before they are shown again.
	 */
	@Override
	public void clearDialogs() {
		startDialog = null;
		refreshDialog = null;
	}

}
