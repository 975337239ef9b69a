package com.veldavik.mobile;

/**
 * The payment gateway's answer could not be read: the form can be sent again.
 */
class TokenizeErrorTask extends SaveButtonEnabler {

	TokenizeErrorTask(PaymentActivity activity) {
		super(activity);
	}
}
