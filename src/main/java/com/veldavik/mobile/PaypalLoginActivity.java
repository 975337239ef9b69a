/*
 * Opens a PayPal page in a WebView for the token passed in the intent. The app session token is
 * first stored as a cookie so the page can tie the visit to the user. initViews must run before
 * initCookieSession, because the cookie step uses webView and ends by loading the page. The caller
 * receives RESULT_OK on success, or RESULT_CANCELED with an "error" extra.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.veldavik.mobile.net.ApiClient;
import com.veldavik.mobile.util.AppPrefs;

public class PaypalLoginActivity extends BaseActivity {
	private static final String LOG_TAG = "PaypalLoginActivity";

	WebView webView;
	ProgressBar progressBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_paypal_login);
		initViews();

		initCookieSession();

	}

	private void initCookieSession() {
		webView.requestFocus(View.FOCUS_DOWN);

		// WebTouchListener is attached to the WebView and receives its touch events.
		webView.setOnTouchListener(new WebTouchListener(this));

		CookieSyncManager.createInstance(this);
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// The cookie is "ppsessiondata=" followed by the stored session token, scoped to
		// ApiClient.getCookieUrl(). The sync that follows flushes it before the page load, so the
		// first request carries it.
		cookieManager.setCookie(ApiClient.getCookieUrl(), "ppsessiondata=" + AppPrefs.getSessionToken(getApplicationContext()));

		CookieSyncManager.getInstance().sync();

		loadPaypalUrl();

	}

	private void loadPaypalUrl() {
		webView.setVisibility(View.VISIBLE);
		// Requires the launching intent to carry extras with "token". The token is appended to the
		// PayPal base URL as it stands.
		String token = getIntent().getExtras().getString("token");
		String retrieveUrl = ApiClient.getPaypalBaseUrl() + token;
		webView.loadUrl(retrieveUrl);
	}

	private void initViews() {
		webView = (WebView) findViewById(R.id.webView1);

		configureWebSettings();

		webView.setWebViewClient(new PaypalWebViewClient(this));

		progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		// The progress bar starts hidden.
		progressBar.setVisibility(View.GONE);
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void configureWebSettings() {
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setSupportZoom(false);
	}

	final void finishWithSuccess() {
		// The result intent carries no extras.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	void finishWithError(String errMsg) {
		Intent result = new Intent();
		result.putExtra("error", errMsg);
		setResult(RESULT_CANCELED, result);
		finish();
	}

	@Override
	public void onBackPressed() {
		// The back key counts as a cancel with a null error message.
		finishWithError(null);
	}

	@Override
	public void onNavigateBack() {
	}

	@Override
	public void onNavigateNext() {
	}

	/**
	 * Maps the connect and timeout error codes of WebViewClient to user-facing text. Every other
	 * code gets the generic message.
	 */
	public static String errorMessage(int errorCode) {
		if (errorCode == WebViewClient.ERROR_CONNECT) {
			return "Unable to connect to internet.";
		} else if (errorCode == WebViewClient.ERROR_TIMEOUT) {
			return "Request timeout. Please try again.";
		} else {
			return "An unknown error occured.";
		}
	}

	@Override
	public void clearDialogs() {
	}
}
