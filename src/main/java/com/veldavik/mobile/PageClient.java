package com.veldavik.mobile;

import android.app.ProgressDialog;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Keeps the FAQ's links in its WebView and drops the loading dialog once the page is loaded.
 */
class PageClient extends WebViewClient {

	private final FAQActivity activity;

	PageClient(FAQActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		view.loadUrl(url);
		return true;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		ProgressDialog dialog = activity.progressDialog;
		if (dialog != null && dialog.isShowing())
			dialog.dismiss();
	}
}
