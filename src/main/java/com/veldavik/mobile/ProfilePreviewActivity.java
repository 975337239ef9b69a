/*
 * Shows the user's first name, last name and email, reloads them from the server on every resume,
 * and offers logout, an edit screen and linking to Facebook. fetchProfile shows fetchDialog and
 * runs ProfileFetchTask on a new thread. handleProfileResponse turns a JSON reply into three
 * strings, and ProfileUpdater applies them on the UI thread. Linking opens a Facebook session
 * behind fbProgressDialog. saveProfile runs ProfileSaveTask on its own thread behind saveDialog,
 * and postResult moves a response onto the UI thread through ProfileResultHandler. The three
 * progress dialogs are shared fields that clearDialogs can null out.
 */
package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;
import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.DialogUtils;
import com.veldavik.mobile.util.Logger;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePreviewActivity extends BaseActivity {

	TextView firstNameView;

	TextView lastNameView;

	TextView emailView;

	TextView passportIdView;

	Button logoutButton;
	
	Button update;
	
	ImageView profile_picture;
	
	LinearLayout linkToFbView;
	
	LoginButton fbloginButton;

	ProgressDialog fetchDialog;

	ProgressDialog saveDialog;

	ProgressDialog fbProgressDialog;

	GraphUser user;
	AppConfig profile;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile_preview);
		setupUI(findViewById(R.id.parent));
		// Nothing in this class sets another result, so a caller that started this screen for a
		// result receives RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		initUIComponents();
	}

	private void initUIComponents() {
		firstNameView = (TextView) findViewById(R.id.activity_profile_first_name);
		lastNameView = (TextView) findViewById(R.id.activity_profile_last_name);
		emailView = (TextView) findViewById(R.id.activity_profile_email_id);
		passportIdView = (TextView) findViewById(R.id.passportIdText);
		logoutButton = (Button) findViewById(R.id.logout);
		update = (Button) findViewById(R.id.update);
		profile_picture = (ImageView) findViewById(R.id.profile_picture);
		linkToFbView = (LinearLayout) findViewById(R.id.linkToFbView);
		fbloginButton = (LoginButton) findViewById(R.id.fbloginButton);
		
		// The dialogs are built once here and reused for every fetch, save and Facebook login;
		// clearDialogs may later null these fields.
		fetchDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.pfw_fetching_details) + "...");
		saveDialog = DialogUtils.createProgressDialog(this, Strings.get(R.string.pfw_saving) + "...");
		fbProgressDialog = DialogUtils.createProgressDialog(this, getString(R.string.suw_fbsu_fb_progress));
		slidingEnabled = true;

		// 1: the sliding menu can be opened by swiping anywhere on the screen
		getSlidingMenu().setTouchModeAbove(1);
		try {
			// Any failure reading or parsing the stored operator settings JSON falls back to a
			// default AppConfig, so profile is never left null.
			profile = new AppConfig(new JSONObject(AppPrefs.getOperatorSettingsJson(this)));
		} catch (Exception e) {
			e.printStackTrace();
			profile = new AppConfig();
		}
		((Button) findViewById(R.id.logout)).setText(Strings.get(R.string.pfw_logout));
		((Button) findViewById(R.id.update)).setText(Strings.get(R.string.pfw_update));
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
		// Fetching here rather than in onCreate reloads the details each time the screen returns
		// to the front, for example after closing the edit screen opened by onUpdateButtonClick.
		fetchProfile();
	}

	@Override
	public void onNavigateBack() {
		finish();
	}

	@Override
	public void onNavigateNext() {
		
	}

	private void fetchProfile() {
		fetchDialog.show();
		new Thread(new ProfileFetchTask(this)).start();
	}

	/**
	 * A non-200 status or malformed JSON dismisses the fetch spinner and shows a generic error.
	 * A null jsonResponse is handled the same way.
	 */
	void handleProfileResponse(ApiResponse response) {
		JSONObject jsonResponse = response.json;
		if (jsonResponse != null) {
			try {
				// A missing "status" or "data" key makes getInt or getJSONObject throw
				// JSONException, which takes the same error path as a non-200 status.
				int status = jsonResponse.getInt("status");
				if (status == 200) {
					JSONObject dataJsonObject = jsonResponse.getJSONObject("data");
					// Each field stays "" when its key is absent or JSON null, since isNull is
					// true in both cases; data {"firstname":"Ann","lastname":null} yields "Ann",
					// "" and "".
					String firstname = "";
					String lastname = "";
					String email = "";
					if (!dataJsonObject.isNull("firstname")) {
						firstname = dataJsonObject.getString("firstname");
					}

					if (!dataJsonObject.isNull("lastname")) {
						lastname = dataJsonObject.getString("lastname");
					}

					if (!dataJsonObject.isNull("emailaddress")) {
						email = dataJsonObject.getString("emailaddress");
					}

					// Writing the views is posted to the UI thread through ProfileUpdater rather
					// than done here.
					runOnUiThread(new ProfileUpdater(this, firstname, lastname, email));
				} else {
					dismissFetchDialog();
					DialogUtils.showErrorDialog(this);
				}
			} catch (JSONException e) {
				dismissFetchDialog();
				DialogUtils.showErrorDialog(this);
			}
		} else {
			dismissFetchDialog();
			DialogUtils.showErrorDialog(this);
		}
		// Runs after every branch, logging the stored email flag whatever the reply was.
		Log.i("APP", "has emailaddress flag = " + AppPrefs.hasEmailAddress(this));
	}
	
	/**
	 * The null check covers fields cleared by clearDialogs. Exceptions from dismiss, such as
	 * when the window is already gone, are swallowed.
	 */
	final void dismissFetchDialog() {
		try {
			if (fetchDialog != null && fetchDialog.isShowing()) {
				fetchDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	public void onLogoutClick(View view) {
		logout();
	}

	final void logout() {
		ServiceLauncher.logout(this, this);
	}

	public void onLinkToFbClick(View view) {
		loginWithFacebook();
	}

	private void loginWithFacebook() {
		// Concatenating with "" logs a null active session as the text "null" instead of throwing.
		Logger.log(Session.getActiveSession() + "");
		Logger.log("Logging into Facebook");
		fbProgressDialog.show();
		// Passing true lets the Facebook SDK show its login UI when no cached session can be
		// opened; FbSessionCallback receives the session state changes.
		Session.openActiveSession(this, true, new FbSessionCallback(this));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result is forwarded to the active session, after which
		// loginWithFacebook runs again to reopen it; a cancel or failure just hides the Facebook
		// spinner.
		if (resultCode == RESULT_OK) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
			Logger.log("fb session");
			Logger.log("session info = " + Session.getActiveSession());
			loginWithFacebook();
		} else {
			dismissFbDialog();
		}
	}

	final void saveProfile() {
		// The Facebook spinner is hidden first, so only the save spinner shows while
		// ProfileSaveTask runs on its own thread.
		dismissFbDialog();
		saveDialog.show();
		new Thread(new ProfileSaveTask(this)).start();
	}

	protected void postResult(ApiResponse response) {
		// Code on a worker thread can hand a response over here; ProfileResultHandler then runs on
		// the UI thread.
		runOnUiThread(new ProfileResultHandler(this, response));
	}

	void dismissFbDialog() {
		// Same null and exception tolerance as dismissFetchDialog.
		try {
			if (fbProgressDialog != null && fbProgressDialog.isShowing()) {
				fbProgressDialog.dismiss();
			}
		} catch (Exception e) {
		}
	}

	public void onUpdateButtonClick(View view) {
		Intent profileScreenIntent = new Intent(this, ProfileActivity.class);
		startActivity(profileScreenIntent);
	}
	
	@Override
	public void clearDialogs() {
		// Only the references are dropped; nothing is dismissed here, and the dismiss helpers skip
		// null fields.
		fetchDialog = null;
		saveDialog = null;
		fbProgressDialog = null;
	}

}
