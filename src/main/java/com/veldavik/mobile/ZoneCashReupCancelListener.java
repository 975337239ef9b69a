package com.veldavik.mobile;

/**
 * Renew declined: nothing is bought and no offer stays chosen.
 */
class ZoneCashReupCancelListener implements ConfirmDeclineListener {

	private final ZoneCashListActivity activity;

	ZoneCashReupCancelListener(ZoneCashListActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDecline() {
		activity.selectedOffer = null;
	}
}
