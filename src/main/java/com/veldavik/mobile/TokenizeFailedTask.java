package com.veldavik.mobile;

/**
 * The card was refused by the payment gateway: the form can be sent again.
 */
class TokenizeFailedTask extends SaveButtonEnabler {

	TokenizeFailedTask(PaymentActivity activity) {
		super(activity);
	}
}
