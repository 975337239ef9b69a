package com.veldavik.mobile;

/**
 * The server did not answer the card: the form can be sent again.
 */
class SaveCardNoResponseTask extends SaveButtonEnabler {

	SaveCardNoResponseTask(PaymentActivity activity) {
		super(activity);
	}
}
