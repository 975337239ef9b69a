package com.veldavik.mobile;

/**
 * The zone cash was not bought: the form can be sent again.
 */
class PurchaseFailedTask extends SaveButtonEnabler {

	PurchaseFailedTask(PaymentActivity activity) {
		super(activity);
	}
}
