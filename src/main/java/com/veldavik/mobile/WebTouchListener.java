package com.veldavik.mobile;

import android.view.MotionEvent;
import android.view.View;

/**
 * A touch on the PayPal page gives the page the focus, so its fields take the keyboard.
 */
class WebTouchListener implements View.OnTouchListener {

	private final PaypalLoginActivity activity;

	WebTouchListener(PaypalLoginActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
			if (!view.hasFocus())
				view.requestFocus();
		}
		return false;
	}
}
