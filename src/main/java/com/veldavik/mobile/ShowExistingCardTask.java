package com.veldavik.mobile;

/**
 * The parker has a card on file: its last four digits show in the card number box.
 */
class ShowExistingCardTask implements Runnable {

	private final PaymentActivity activity;
	private final String tail;

	ShowExistingCardTask(PaymentActivity activity, String tail) {
		this.activity = activity;
		this.tail = tail;
	}

	@Override
	public void run() {
		activity.dismissLoadingDialog();
		activity.cardNumberTextBox.setHint("****-****-****-" + tail);
	}
}
