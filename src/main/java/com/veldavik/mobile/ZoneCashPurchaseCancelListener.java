package com.veldavik.mobile;

/**
 * Purchase declined: the parker stays on the screen to change the amounts.
 */
class ZoneCashPurchaseCancelListener implements ConfirmDeclineListener {

	private final ZoneCashPurchaseActivity activity;

	ZoneCashPurchaseCancelListener(ZoneCashPurchaseActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDecline() {
		activity.dismissDialog();
	}
}
