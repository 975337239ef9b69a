package com.veldavik.mobile;

/**
 * The server's answer to the card could not be read: the form can be sent again.
 */
class SaveCardErrorTask extends SaveButtonEnabler {

	SaveCardErrorTask(PaymentActivity activity) {
		super(activity);
	}
}
