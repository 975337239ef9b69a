package com.veldavik.mobile;

/**
 * The card was not saved (or the zone cash not bought): the form can be sent again.
 */
class SaveButtonEnabler implements Runnable {

	private final PaymentActivity activity;

	SaveButtonEnabler(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.saveCreditCardButton.setEnabled(true);
	}
}
