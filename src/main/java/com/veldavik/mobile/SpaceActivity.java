/*
 * Asks for a parking space number in the selected zone, checks that it is numeric and stores it in
 * SessionManager. It then verifies the number with the server on a worker thread. Mode 1 zones use
 * ZoneVerifyTask behind zoneDialog, which handleVerifyResponse dismisses. Other zones use
 * SpaceVerifyTask behind spaceDialog, which handleDuplicateResponse dismisses. The selected and
 * parent zones are shared through SessionManager and swapped during verification. Success moves on
 * to DurationShortcutActivity, and back returns to ZoneActivity.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.util.ParkerSession;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.util.ZoneLockout;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class SpaceActivity extends BaseActivity {
	private TextView promptLabel;

	EditText spaceInput;

	ParkerSession selectedZone;
	private ProgressDialog zoneDialog;
	private ProgressDialog spaceDialog;
	private ParkerSession previousZone;
	private AppConfig profile;

	
	/**
	 * Positive action for the duplicate-session dialog: carry on to the duration screen and close
	 * this one.
	 */
	private Runnable confirmAction = new Runnable() {
		
		@Override
		public void run() {
			startActivity(new Intent(SpaceActivity.this, DurationShortcutActivity.class));
			finish();
		}
	};
	/**
	 * Negative action does nothing, leaving the user on this screen to change the number.
	 */
	private Runnable cancelAction = new Runnable() {
		
		@Override
		public void run() {
			return;
		}
	};

	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.log("--> spaceActivity onCreate <--");
		screenType = ScreenType.SPACE_ACTIVITY;
		setContentView(R.layout.activity_space);
		setupUI(findViewById(R.id.parent));
		initViews();
	}

	@Override
	public void onResume() {
		Logger.log("spaceActivity onResume()");
		super.onResume();
	}

	@Override
	public void onStart() {
		Logger.log("spaceActivity onStart()");
		super.onStart();
	}

	@Override
	public void onStop() {
		Logger.log("spaceActivity onStop()");
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Logger.log("spaceActivity onDestroy()");
		super.onDestroy();
	}

	private void initViews() {

		Logger.log("initComponents");

		// A parent zone left by an earlier zone verify becomes the selected zone again, so the
		// prompt names the parent and not the returned subzone. For example, verifying zone A into
		// B sets parent A and selected B, and reopening this screen selects A again.
		if (SessionManager.getParentZone() != null) {
			Logger.log("selecting parent zone");
			SessionManager.setSelectedZone(SessionManager.getParentZone());
		}

		selectedZone = SessionManager.getSelectedZone();
		Logger.log("currentlySelectedZone = "+selectedZone.getSummary());
		
		try {
			String jsonString = AppPrefs.getOperatorSettingsJson(this);
			profile = new AppConfig(new JSONObject(jsonString));
		} catch (Exception e) {
			e.printStackTrace();
			profile = new AppConfig();
		}
		
		String zoneName;
		// With any display mode other than "name", zone id 12 named Harbor shows as "12 (Harbor)".
		if(profile.getZoneDisplayMode().equals("name")){ // if show name
			zoneName = selectedZone.getName();
		} else { // else show both id and name
			zoneName = selectedZone.getZoneId() + " (" + selectedZone.getName() + ")";
		}
		
		String label = String.format(Strings.get(R.string.spw_space_label_2), zoneName);
		promptLabel = (TextView) findViewById(R.id.spacePromptLabel);
		promptLabel.setText(label);

		spaceInput = (EditText) findViewById(R.id.spaceTextBox);
		spaceInput.requestFocus();

		zoneDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.zw_verifying_zone) + "...");
		spaceDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.spw_verifying_space) + "...");
		((EditText) findViewById(R.id.spaceTextBox)).setHint(Strings.get(R.string.spw_space_hint_text));
	}

	public void onNextButtonClick(View view) {
		// The same reset as in initViews runs before each attempt, so a retry after a lockout or
		// error starts from the parent zone.
		if (SessionManager.getParentZone() != null) {
			SessionManager.setSelectedZone(SessionManager.getParentZone());
		}

		selectedZone = SessionManager.getSelectedZone();
		
		if(validateInput()){
			// The regex strips leading zeros but keeps a lone zero, so "007" is stored as "7" and
			// "000" as "0", the same string validateInput parsed.
			SessionManager.setSpaceNumber(spaceInput.getText().toString().replaceFirst("^0+(?!$)", ""));
			// Any session id from an earlier attempt is cleared before verifying.
			SessionManager.setSessionId(null);
			
			// Mode 1 takes the zone-verify path; every other mode takes the space-verify path.
			if(SessionManager.getSelectedZone().getMode() == 1){
				zoneDialog.show();
				Thread checkThread = new Thread(new ZoneVerifyTask(this));
				checkThread.start();
			} else {
				spaceDialog.show();
				Thread verifyThread = new Thread(new SpaceVerifyTask(this));
				verifyThread.start();
			}
		}
	}

	void handleVerifyResponse(ApiResponse response) {
		JSONObject jsonResponse = response.json;
		if (jsonResponse != null) {
			try {
				int status = jsonResponse.getInt("status");
				// The dialog is dismissed only after status is read, so a missing status reaches
				// the catch block, which dismisses it too.
				dismissZoneDialog();
				if (status == 200) {
					ParkerSession newSession = new ParkerSession(jsonResponse.getJSONObject("data"));
					previousZone = SessionManager.getSelectedZone();
					SessionManager.setParentZone(previousZone);
					SessionManager.setSelectedZone(newSession);
					selectedZone = SessionManager.getSelectedZone();
					
					// An empty lockout list continues to the duration screen. Otherwise the first
					// lockout's title and description are shown, each replaced by a default string
					// when empty.
					if(newSession.getLockouts().size() == 0){
						startActivity(new Intent(SpaceActivity.this, DurationShortcutActivity.class));
						finish();
					} else {
						DialogUtils.showAlert(this, 
								((ZoneLockout) newSession.getLockouts().get(0)).getTitle().equals("") ? Strings.get(R.string.zw_lockout_title) : ((ZoneLockout) newSession.getLockouts().get(0)).getTitle(),
								((ZoneLockout) newSession.getLockouts().get(0)).getDescription().equals("") ? Strings.get(R.string.zw_lockout_description) : ((ZoneLockout) newSession.getLockouts().get(0)).getDescription());
						// Only the selected zone is restored; the parent zone stays set to
						// previousZone, so the next attempt starts from it too.
						SessionManager.setSelectedZone(previousZone); // set back to original selected parent zone
					}
				} else {
					// A non-200 reply is reported like bad input through showInputError.
					showInputError();
				}
			} catch (JSONException e) {
				dismissZoneDialog();
				DialogUtils.showErrorDialog(this);
			}
		} else {
			dismissZoneDialog();
			DialogUtils.showErrorDialog(this);
		}
	}

	
	void handleDuplicateResponse(ApiResponse response) {
		JSONObject jsonResponse = response.json;
		if (jsonResponse != null) {
			try {
				int status = jsonResponse.getInt("status");
				dismissSpaceDialog();
				if (status == 200) {
					JSONObject data = jsonResponse.getJSONObject("data");
					// getString returns a numeric 1 as "1" as well; any value other than "1"
					// counts as no duplicate and moves straight on.
					String duplicate = data.getString("duplicatesession");
					if (duplicate.equals("1")) {
						DialogUtils.showOptionDialog(this, Strings.get(R.string.spw_duplicate_session), Strings.get(R.string.spw_duplicate_session_message), true, confirmAction, cancelAction);
					} else {
						startActivity(new Intent(SpaceActivity.this, DurationShortcutActivity.class));
						finish();
					}
				} else {
					showInputError();
				}
			} catch (JSONException e) {
				dismissSpaceDialog();
				DialogUtils.showErrorDialog(this);
			}
		} else {
			dismissSpaceDialog();
			DialogUtils.showErrorDialog(this);
		}
	}

	
	
	private void showInputError() {
		// An empty box gets the input-specific message and anything else gets the general one;
		// both local validation and non-200 server replies use this.
		if(spaceInput.getText().length() == 0){
			DialogUtils.showAlert(this, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_input_error_message));
		} else {
			DialogUtils.showAlert(this, Strings.get(R.string.spw_error_title), Strings.get(R.string.spw_error_message));			
		}
	}

	private boolean validateInput() {
		if(spaceInput.getText().length() <= 0){
			showInputError();
			return false;
		} else {
			try {
				// Leading zeros are stripped as in onNextButtonClick; text such as "12a", or a
				// number beyond int range, makes parseInt throw and shows the error.
				Integer.parseInt(spaceInput.getText().toString().replaceFirst("^0+(?!$)", ""));
			} catch (NumberFormatException e) {
				showInputError();
				return false;
			}
			return true;
		}
	}

	public void onBackButtonClick(View view) {
		onNavigateBack();
	}

	@Override
	public void onNavigateNext() {
	}
	
	
	@Override
	public void onNavigateBack() {
		// Back always returns to the zone screen instead of just closing this one.
		Intent zoneIntent = new Intent(SpaceActivity.this, ZoneActivity.class);
		startActivity(zoneIntent);
		finish();
	}
	
	private void dismissZoneDialog() {
		// Tolerates a field nulled by clearDialogs and swallows dismiss exceptions, for example
		// when the window is already gone.
		try {
			if (zoneDialog != null && zoneDialog.isShowing()) {
				zoneDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}
	
	private void dismissSpaceDialog() {
		try {
			if (spaceDialog != null && spaceDialog.isShowing()) {
				spaceDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	public void clearDialogs() {
		// Only the references are dropped; the dismiss helpers skip null fields.
		zoneDialog = null;
		spaceDialog = null;
	}
	
}
