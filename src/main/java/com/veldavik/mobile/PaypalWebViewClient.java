package com.veldavik.mobile;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Follows the PayPal sign-in pages: the progress bar shows while a page loads; the server's
 * success page ends the screen with success, its cancel page or a load error with the error.
 */
class PaypalWebViewClient extends WebViewClient {

	private static final String SUCCESS_PAGE = "paypal/success";
	private static final String CANCEL_PAGE = "paypal/cancel";

	private final PaypalLoginActivity activity;

	PaypalWebViewClient(PaypalLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		activity.progressBar.setVisibility(View.VISIBLE);
		if (url.contains(SUCCESS_PAGE))
			activity.finishWithSuccess();
		else if (url.contains(CANCEL_PAGE))
			activity.finishWithError(null);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		activity.progressBar.setVisibility(View.GONE);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		activity.finishWithError(PaypalLoginActivity.errorMessage(errorCode));
	}
}
