package com.veldavik.mobile;

/**
 * The server refused the card: the form can be sent again.
 */
class SaveCardFailedTask extends SaveButtonEnabler {

	SaveCardFailedTask(PaymentActivity activity) {
		super(activity);
	}
}
