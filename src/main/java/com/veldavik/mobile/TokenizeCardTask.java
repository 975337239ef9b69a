package com.veldavik.mobile;

import com.veldavik.mobile.net.ApiClient;

/**
 * Exchanges the card number for the payment gateway's token, then saves the card (off the UI
 * thread).
 */
class TokenizeCardTask implements Runnable {

	private final PaymentActivity activity;
	private final String cardNumber;

	TokenizeCardTask(PaymentActivity activity, String cardNumber) {
		this.activity = activity;
		this.cardNumber = cardNumber;
	}

	@Override
	public void run() {
		activity.handleCardResponse(ApiClient.tokenizeCard(cardNumber.replace("-", "")));
	}
}
