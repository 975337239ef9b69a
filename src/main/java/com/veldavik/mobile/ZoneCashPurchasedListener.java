package com.veldavik.mobile;

import com.veldavik.mobile.util.ConfirmDialog;

/**
 * Zone cash bought at sign-up: on to parking.
 */
class ZoneCashPurchasedListener implements ConfirmDialog.OnDoneButtonClickListener {

	private final PaymentActivity activity;

	ZoneCashPurchasedListener(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDoneButtonClicked() {
		activity.openZoneActivity();
	}
}
