/*
 * Shows the operator's terms page in a WebView, with its URL taken from the stored operator
 * settings. Accepting records the choice and moves on to WelcomeActivity. checkTermsAccepted runs
 * before the layout is inflated; a returning user who has not accepted is sent straight to the
 * welcome screen. onCreate still goes on to inflate the layout and load the page after that.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.SessionManager;

import org.json.JSONObject;

public class PrivacyActivity extends BaseActivity {
	private WebView webView;
	ProgressDialog progressDialog;

	private AppConfig termsConfig;
	/**
	 * Static, so one value is shared by all instances. Each onCreate replaces the asset path with
	 * the config value.
	 */
	private static String termsUrl = "file:///android_asset/terms.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			JSONObject json = new JSONObject(AppPrefs.getOperatorSettingsJson(this));
			// If the stored settings fail to parse, a default AppConfig supplies the terms URL.
			termsConfig = new AppConfig(json);
		} catch (Exception e) {
			e.printStackTrace();
			termsConfig = new AppConfig();
		}

		termsUrl = termsConfig.getTermsUrl();
		Bundle extras = getIntent().getExtras();
		// Only an int "accessinapp" equal to 1 sets the flag. Nothing here clears it.
		if (extras != null && extras.containsKey("accessinapp") && (extras.getInt("accessinapp") == 1)) {
			AppPrefs.setAccessInApp(this, true);
		}

		checkTermsAccepted();

		setContentView(R.layout.activity_privacy);
		setupUI(findViewById(R.id.parent));

		setupWebView();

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
	public void onNavigateNext() {
		Intent i = new Intent(this, WelcomeActivity.class);
		startActivity(i);
		finish();
	}

	public void onAcceptButtonClick(View view) {
		// The flag is saved before navigating, so checkTermsAccepted passes on later launches.
		AppPrefs.setPrivacyAccepted(this, true);
		onNavigateNext();
	}

	/**
	 * If the privacy terms are not accepted yet, a returning user goes on to the
	 * welcome screen; anyone else gets the privacy screen flagged to be shown.
	 */
	private void checkTermsAccepted() {
		if (AppPrefs.hasAcceptedPrivacy(this)) {
			// already accepted, nothing to do
		} else if (AppPrefs.isReturningUser(this)) {
			onNavigateNext();
			finish();
		} else {
			SessionManager.setShowPrivacy(true);
		}
	}

	@SuppressLint("NewApi")
	private void setupWebView() {
		// Turns on the sliding menu for this screen.
		slidingEnabled = true;
		getSlidingMenu().setTouchModeAbove(1);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Strings.get(R.string.loading) + "...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Shown before loading starts. Nothing in this class dismisses it, and clearDialogs only
		// drops the reference.
		progressDialog.show();
		webView = (WebView) findViewById(R.id.termsWebView);
		webView.getSettings().setJavaScriptEnabled(true);
		// JavaScript is enabled, and TermsWebViewClient handles the page callbacks.
		webView.setWebViewClient(new TermsWebViewClient(this));
		webView.loadUrl(termsUrl);
		// setLayerType exists from API 11, so older devices skip it.
		if (Build.VERSION.SDK_INT >= 11) {
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

	}

	@Override
	public void clearDialogs() {
		progressDialog = null;
	}
}
