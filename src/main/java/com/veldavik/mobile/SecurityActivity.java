/*
 * Displays a security page bundled in the app's assets in a WebView with a transparent background;
 * the screen has no dialogs and back simply finishes it.
 */
package com.veldavik.mobile;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;

public class SecurityActivity extends BaseActivity {

	private WebView webView;

	private static final String SECURITY_URL = "file:///android_asset/securityguarantee.html";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_security);
		setupUI(findViewById(R.id.parent));
		initWebView();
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

	}

	@SuppressLint("NewApi")
	private void initWebView() {
		webView = (WebView) findViewById(R.id.securityWebView);
		webView.loadUrl(SECURITY_URL);
		// A color of 0 is fully transparent in ARGB, so the layout behind the WebView shows
		// through.
		webView.setBackgroundColor(0);
		// setLayerType exists only from API 11, so the check keeps older devices from calling it;
		// SuppressLint silences lint's NewApi warning for this guarded call.
		if(Build.VERSION.SDK_INT >= 11) {
			webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}
	}

	@Override
	public void clearDialogs() {

	}
	
}
