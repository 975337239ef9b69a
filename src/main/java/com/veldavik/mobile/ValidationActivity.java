/*
 * Lets a user submit a validation code for the parker entry passed in the intent. The request runs
 * on a worker thread, and the success, failure or error dialog appears on the UI thread. The
 * partner or sell section is chosen by whether a partner string exists. Both actions need a stored
 * Facebook id and otherwise offer a Facebook login. That login opens a session, fetches the user,
 * uploads the data and, on status 200, stores the id and loads parker data. A help overlay appears
 * automatically once and can be reopened.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.PartnerUtils;
import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.net.ApiResponse;

import org.apache.http.HttpStatus;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidationActivity extends BaseActivity {

	EditText validationTextBox;
	ProgressDialog validationProgress;
	/**
	 * The int extra is turned into text, and Bundle.getInt gives 0 when the key is absent, so the
	 * value is "0". It stays null when there are no extras at all.
	 */
	String parkerEntryId;
	ProgressDialog facebookProgress;
	private ProgressDialog fbLoginProgress;
	private FrameLayout swipeOverlay;
	/**
	 * Set by the Facebook user callback before sendFacebookData reads it.
	 */
	GraphUser facebookUser;
	private Button partnersButton;
	private TextView partnersText;
	private Button sellButton;
	private TextView sellText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_validation);
		setupUI( findViewById(R.id.parent) );
		initViews();
		Bundle extras = getIntent().getExtras();
		if ( extras != null ) {
			parkerEntryId = "" + extras.getInt("parkerentryid");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void initViews() {

		validationTextBox = (EditText) findViewById(R.id.validationTextBox);
		validationProgress = DialogUtils.createProgressDialog(this, Strings.get(R.string.vw_progress_message) + "...");
		facebookProgress = DialogUtils.createProgressDialog(this, Strings.get(R.string.vw_fb_gathering_data) + "...");
		swipeOverlay = (FrameLayout) findViewById(R.id.swipe_overlay);

		Typeface typeface = DialogUtils.getLightCondensedTypeface(getApplicationContext());
		((TextView)findViewById(R.id.overlay_header)).setTypeface(typeface);
		((TextView)findViewById(R.id.overlay_description)).setTypeface(typeface);
		((TextView)findViewById(R.id.overlay_description_more)).setTypeface(typeface);
		partnersButton = (Button) findViewById(R.id.validationPartnersButton);
		partnersText = (TextView) findViewById(R.id.validationPartnersText);
		sellButton = (Button) findViewById(R.id.validationSellButton);
		sellText = (TextView) findViewById(R.id.validationSellText);

		fbLoginProgress = DialogUtils.createProgressDialog(this, getString(R.string.suw_fbsu_fb_progress));

		String partnerString = PartnerUtils.getPartnerString();
		Logger.log("partner string = " + partnerString);
		// A non-empty partner string shows the partners controls and hides the sell ones; an empty
		// string does the reverse.
		if ( partnerString.length() > 0 ) {
			Logger.log("0");
			setPartnerSectionVisible( true );
		} else {
			Logger.log("1");
			setPartnerSectionVisible( false );
		}

		showOverlayIfNeeded();

		// This local shadows the field but looks up the same view id, so both refer to one view.
		EditText validationTextBox = (EditText) findViewById(R.id.validationTextBox);
		validationTextBox.setHint(Strings.get(R.string.vw_validation_hint_text));

		Button button = (Button) findViewById(R.id.validateButton);
		button.setText(Strings.get(R.string.vw_validate));

		button = (Button) findViewById(R.id.validationPartnersButton);
		button.setText(Strings.get(R.string.vw_validation_partners_button));

		button = (Button) findViewById(R.id.validationSellButton);
		button.setText(Strings.get(R.string.vw_validation_sell_button));
	}

	private void setPartnerSectionVisible(boolean val ) {
		if ( val ) {
			partnersButton.setVisibility(View.VISIBLE);
			partnersText.setVisibility(View.VISIBLE);
			sellButton.setVisibility(View.GONE);
			sellText.setVisibility(View.GONE);
		} else {
			partnersButton.setVisibility( View.GONE );
			partnersText.setVisibility( View.GONE );
			sellButton.setVisibility( View.VISIBLE );
			sellText.setVisibility( View.VISIBLE );
		}
	}

	private void showOverlayIfNeeded() {
		Log.i("PassportMobile", "showing overlay");
		// The dismissed flag is set when the overlay is first shown, so it never appears on its
		// own again.
		boolean overlayDismissed = AppPrefs.isOverlayDismissed(this);
		if ( !overlayDismissed ) {
			AppPrefs.setOverlayDismissed(this, true);
			swipeOverlay.setVisibility(View.VISIBLE);
			swipeOverlay.bringToFront();
		} else {
			swipeOverlay.setVisibility(View.GONE);
		}
	}

	/**
	 * Layout.xml OnClick event
	 */
	public void onBackButtonClick(View view) {
		onNavigateBack();
	}

	/**
	 * Layout.xml OnClick event
	 */
	public void onValidateButtonClick(View view) {
		// Only length is checked, so a single space counts as input and is submitted.
		if (isInputNotEmpty()) {
			submitValidation();
		} else {
			resetInput();
			DialogUtils.showAlert(this, Strings.get(R.string.vw_error_title),
					Strings.get(R.string.vw_input_error_message));
		}
	}

	public void onValidationPartnersButtonClick(View view) {
		Logger.log("loading existing clients");
		// A non-empty stored Facebook id counts as logged in.
		if ( AppPrefs.getFacebookId(this).length() > 0 ) {
			PartnerUtils.openPartners(this);
		} else {
			DialogUtils.showOptionDialog(
					this,
					Strings.get(R.string.vw_facebook_required_title),
					Strings.get(R.string.vw_facebook_required_message),
					true,
					new Runnable() {
						@Override
						public void run() {
							loginFacebook();
						}
					},
					null);
		}
	}

	public void onValidationSellButtonClick(View view) {
		Logger.log("finding biz near by");
		if ( AppPrefs.getFacebookId(this).length() > 0 ) {
			PartnerUtils.openNearbyBusinesses(this, facebookProgress);
		} else {
			DialogUtils.showOptionDialog(
					this,
					Strings.get(R.string.vw_facebook_required_title),
					Strings.get(R.string.vw_facebook_required_message),
					true,
					new Runnable() {
						@Override
						public void run() {
							loginFacebook();
						}
					},
					null);
		}
	}

	private void submitValidation() {
		validationProgress.show();
		Logger.log("parkeentryid = " + parkerEntryId);

		// The session token, entry id and field text are all read when the thread runs.
		new Thread(new Runnable(){
			@Override
			public void run() {
				handleValidationResponse(
						ApiClient.validateParkerEntry(
								ApiClient.WS_GETVALIDATEPARKERENTRY,
								AppPrefs.getSessionToken(ValidationActivity.this),
								parkerEntryId,
								validationTextBox.getText().toString()));
			}
		}).start();


	}

	private void handleValidationResponse( ApiResponse response ) {

		JSONObject responseJson = response.json;
		// Status 200 means success, and any other status is a code failure. A missing status gives
		// the technical-difficulties dialog, which resets the input. No body gives the generic
		// error dialog.
		if(responseJson != null){
			try {
				int status = responseJson.getInt("status");
				if (status == HttpStatus.SC_OK){
					onValidationSucceeded();
				} else {
					onValidationFailed();
				}
			}catch (JSONException e) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// hide rather than dismiss keeps the dialog for the next submission.
						validationProgress.hide();
						DialogUtils.showActionDialog(
								ValidationActivity.this,
								Strings.get(R.string.technical_difficulties_title),
								Strings.get(R.string.technical_difficulties),
								true,
								new Runnable() {
									@Override
									public void run() {
										resetInput();
									}
								});
					}
				});
			}
		}
		else{
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					validationProgress.hide();
					DialogUtils.showErrorDialog(ValidationActivity.this);
				}
			});
		}
	}

	/**
	 * Re-enters itself when the session state is OPENED. On OPENED_TOKEN_UPDATED it requests the
	 * user and uploads the data only when that user's id differs from the stored one.
	 */
	final void loginFacebook() {

		Logger.log( "" + Session.getActiveSession() );

		Logger.log( "Logging into Facebook" );
		fbLoginProgress.show();

		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
						  Logger.log("status calldback: "+ state.name());
						  if (state.toString().equalsIgnoreCase("OPENED")) {
							  Logger.log("trying again after opening session");
							  loginFacebook();
						  } else if (state.toString().equalsIgnoreCase("OPENED_TOKEN_UPDATED")) {
							//Make me request
							   Request.newMeRequest(session, new Request.GraphUserCallback() {
								 @Override
								 public void onCompleted(GraphUser user, Response response) {
								   dismissFbProgress();
								   if ((user != null) && (!AppPrefs.getFacebookId(ValidationActivity.this).equals(user.getId()))) {
									   Logger.log("logged in user = " + user.getId());
									   facebookUser = user; //now offload to sendFacebookData
									   sendFacebookData();
								   }
								 }
							   }).executeAsync();
						  	}
			}

		});

	}

	/**
	 * Passes the Facebook login result to the active session and continues
	 * the login, or dismisses the login progress when it was not successful.
	 */
	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data ) {

		super.onActivityResult( requestCode, resultCode, data );

		// A successful result is passed to the active session before login is retried; any other
		// result just closes the login progress.
		if ( resultCode == RESULT_OK ) {
			Session.getActiveSession().onActivityResult(
					this, requestCode, resultCode, data);
			Logger.log("fb session");
			Logger.log("session info = " + Session.getActiveSession());
			loginFacebook();
		} else {
			dismissFbProgress();
		}
	}

	final void sendFacebookData() {
		dismissFbProgress();
		facebookProgress.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The upload's result goes to showValidationResult, which handles the Facebook
				// response rather than a validation.
				showValidationResult(
						ApiClient.sendFacebookData(
								ApiClient.WS_GETSENDFACEBOOKDATA,
								facebookUser,
								AppPrefs.getSessionToken(ValidationActivity.this)));
			}
		}).start();
	}

	protected void showValidationResult(ApiResponse response ) {

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject responseJson = response.json;
				Logger.log(String.valueOf(responseJson));
				try {
					if(responseJson == null){
						facebookProgress.dismiss();
						DialogUtils.showErrorDialog(ValidationActivity.this);
					}
					else if (responseJson.getInt("status") == HttpStatus.SC_OK) {
						Logger.log("User FB data updated.");
						// The Facebook id is stored only after the server accepts the data, and
						// parker data loads after that.
						AppPrefs.setFacebookId(ValidationActivity.this, facebookUser.getId());
						facebookProgress.dismiss();
						loadParkerData();
					} else {
						facebookProgress.dismiss();
						DialogUtils.showAlert(ValidationActivity.this,
								Strings.get(R.string.facebook_verification_title),
								Strings.get(R.string.facebook_verification_message));
					}
				} catch (JSONException e) {
					facebookProgress.dismiss();
					DialogUtils.showErrorDialog(ValidationActivity.this);
				}
			}
		});
	}

	public void loadParkerData() {
		ServiceLauncher.loadParkerData(this, this);
	}

	private void onValidationSucceeded() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				validationProgress.dismiss();
				showSuccessDialog();
			}
		});
	}

	final void showSuccessDialog() {

		DialogUtils.showIconDialog(
				ValidationActivity.this,
				android.R.drawable.star_big_on,
				Strings.get(R.string.vw_success_title),
				Strings.get(R.string.vw_success_message),
				false,
				new Runnable() {
					@Override
					public void run() {
						// The flag is set before going back, so the previous screen can tell the
						// return came from a successful validation.
						AppPrefs.setFromValidation(ValidationActivity.this, true);
						onNavigateBack();
					}
				});
	}

	final void showVerifyFailure() {
		DialogUtils.showIconDialog(
				this,
				android.R.drawable.ic_dialog_alert,
				Strings.get(R.string.vw_verify_failure_title),
				Strings.get(R.string.vw_code_error_message),
				true,
				null);
	}

	private void onValidationFailed() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Like the error paths, this hides rather than dismisses, so the dialog can be
				// shown again.
				validationProgress.hide();
				showVerifyFailure();
			}
		});
	}

	/**
	 * Wipes the input field, requests focus, and opens up the keyboard to prompt
	 * user for a new input.
	 */
	final void resetInput() {
		// Focus is requested before the keyboard is asked to show implicitly for this field.
		validationTextBox.requestFocus();
		validationTextBox.setText("");
		validationTextBox.setSelection(0);
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.showSoftInput(validationTextBox, InputMethodManager.SHOW_IMPLICIT);
	}

	private boolean isInputNotEmpty() {
		return validationTextBox.getText().length() > 0;
	}

	@Override
	public void onNavigateBack() {
		finish();
	}

	@Override
	public void onNavigateNext() {}

	/**
	 * Layout-xml onClick event
	 */
	public void onOverlayClicked(View view) {
		view.setVisibility(View.GONE);
		AppPrefs.setOverlayDismissed(this, true);
	}

	/**
	 * Layout-xml onClick event
	 */
	public void onHelpClick(View view) {
		swipeOverlay.setVisibility(View.VISIBLE);
		swipeOverlay.bringToFront();
	}

	/**
	 * Drops the dialog references.
	 */
	@Override
	public void clearDialogs() {
		// The validation progress is dismissed before all three references are dropped.
		validationProgress.dismiss();
		validationProgress = null;
		facebookProgress = null;
		fbLoginProgress = null;
	}

	/**
	 * Null and showing checks plus the ignored exception let Facebook callbacks call this at any
	 * point.
	 */
	private void dismissFbProgress() {
		try {
			if (fbLoginProgress != null && fbLoginProgress.isShowing())
				fbLoginProgress.dismiss();
		} catch (Exception e) {
			// No op
		}
	}
}
