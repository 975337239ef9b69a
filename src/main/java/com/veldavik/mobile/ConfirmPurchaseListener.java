package com.veldavik.mobile;

/**
 * The parker confirms buying zone cash: the card is sent.
 */
class ConfirmPurchaseListener implements ConfirmAcceptListener {

	private final PaymentActivity activity;

	ConfirmPurchaseListener(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAccept() {
		activity.submitCard();
	}
}
