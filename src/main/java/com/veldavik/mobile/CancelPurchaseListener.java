package com.veldavik.mobile;

/**
 * The parker does not buy zone cash: the form can be sent again.
 */
class CancelPurchaseListener implements ConfirmDeclineListener {

	private final PaymentActivity activity;

	CancelPurchaseListener(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDecline() {
		activity.saveCreditCardButton.setEnabled(true);
	}
}
