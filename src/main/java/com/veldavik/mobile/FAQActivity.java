/*
 * Shows the FAQ page in a WebView, loading the URL taken from the operator settings. A spinner
 * dialog is shown while the page loads, and the sliding menu can be opened from anywhere on the
 * screen.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.AppConfig;
import com.veldavik.mobile.util.AppPrefs;

import org.json.JSONObject;

public class FAQActivity extends BaseActivity {

	/**
	 * A bundled asset page used as the default; it is static, so onCreate overwrites it for every
	 * later instance.
	 */
	private static String faqUrl = "file:///android_asset/faq.html";
	private WebView webView;
	private AppConfig appConfig;

	ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_faq);

		// If the settings cannot be parsed, a default AppConfig supplies the FAQ URL.
		try {
			JSONObject AppInfo = new JSONObject(
					AppPrefs.getOperatorSettingsJson(this));
			appConfig = new AppConfig(AppInfo);
		} catch (Exception e) {
			e.printStackTrace();
			appConfig = new AppConfig();
		}

		faqUrl = appConfig.getFaqUrl();
		setupUI(findViewById(R.id.parent));

		setupWebView();

		slidingEnabled = true;
		// 1: touch mode that lets the menu be opened from the whole screen
		this.getSlidingMenu().setTouchModeAbove(1);
	}

	public void onStart() {
		super.onStart();

	}

	public void onStop() {
		super.onStop();
	}

	/**
	 * Takes Activity to the previous Activity
	 */
	@Override
	public void onNavigateBack() {
		finish();
	}

	@Override
	public void onNavigateNext() {
	}

	@SuppressLint("NewApi")
	private void setupWebView() {
		// The spinner is shown before loading starts; the PageClient, which receives this
		// activity, can reach it through the package-visible field.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(Strings.get(R.string.loading) + "...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.show();

		webView = (WebView) findViewById(R.id.faqWebView);

		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);

		PageClient client = new PageClient(this);
		webView.setWebViewClient(client);
		webView.loadUrl(faqUrl);

		// On Honeycomb and later the WebView is drawn with a software layer.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	public void clearDialogs() {
		progressDialog = null;
	}
}
