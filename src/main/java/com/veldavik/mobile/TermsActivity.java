/*
 * Shows the operator's terms page in a WebView, with a loading dialog that closes when the page
 * finishes. The URL comes from operator settings stored as JSON, with an empty config when that
 * JSON cannot be parsed. Accepting stores the flag and opens the welcome screen.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;
import com.veldavik.mobile.util.SessionManager;
import com.veldavik.mobile.i18n.Strings;

import org.json.JSONObject;

public class TermsActivity extends BaseActivity {

	/**
	 * Static, so the operator URL set in onCreate replaces this asset path for every later
	 * instance.
	 */
	private static String termsUrl = "file:///android_asset/terms.html";
	private WebView termsWebView;
	ProgressDialog loadingDialog;

	private AppConfig operatorSettings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			JSONObject operatorsettings =
					new JSONObject(AppPrefs.getOperatorSettingsJson(this));
			// An empty stored string fails to parse and falls back to the default config.
			operatorSettings = new AppConfig(operatorsettings);
		} catch (Exception e) {
			e.printStackTrace();
			operatorSettings = new AppConfig();
		}

		//save the terms url
		termsUrl = operatorSettings.getTermsUrl();

		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("accessinapp")){
			// Only the value 1 sets the in-app flag; other values leave it unchanged.
			if(bundle.getInt("accessinapp") == 1)
				AppPrefs.setAccessInApp(this, true);
		}

		// Runs before the layout is set. A returning user who has not accepted moves on to
		// welcome, while a new user marks the terms as required.
		checkTermsAccepted();
		setContentView(R.layout.activity_terms);
		setupUI( findViewById(R.id.parent) );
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

		Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
		startActivity(welcomeIntent);
		finish();
	}

	/**
	 * Layout-xml onClick event
	 */
	public void onAcceptButtonClick(View view) {
		AppPrefs.setTermsAccepted(this, true);
		onNavigateNext();
	}

	/**
	 * When the terms are not accepted yet, either moves on to the welcome
	 * screen or marks the terms as required.
	 */
	private void checkTermsAccepted() {

		boolean isTermsAccepted = AppPrefs.hasAcceptedTerms(this);
		if ( isTermsAccepted == false ) {
			if ( AppPrefs.isReturningUser(this) ) {
				onNavigateNext();
				finish();
			} else {
				SessionManager.setTermsRequired(true);
			}
		}
	}

	@SuppressLint("NewApi")
	private void setupWebView() {

		super.slidingEnabled = true;
		getSlidingMenu().setTouchModeAbove(1);

		loadingDialog = new ProgressDialog(this);
		loadingDialog.setMessage(Strings.get(R.string.loading) + "...");
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.show();
		termsWebView = (WebView) findViewById(R.id.termsWebView);
		termsWebView.getSettings().setJavaScriptEnabled(true);

		// The loading dialog stays up until the page reports it has finished.
		termsWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
			}
		});
		termsWebView.loadUrl(termsUrl);
		// Software rendering is applied only on API 11 and above, where setLayerType exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			termsWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
	}

	/**
	 * Drops the dialog reference.
	 */
	@Override
	public void clearDialogs() {
		loadingDialog = null;
	}
}
