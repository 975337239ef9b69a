package com.veldavik.mobile;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Dismisses the privacy screen's loading dialog once its page is loaded.
 */
public class TermsWebViewClient extends WebViewClient {

	private final PrivacyActivity activity;

	public TermsWebViewClient(PrivacyActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
			activity.progressDialog.dismiss();
		}
	}
}
