package com.veldavik.mobile;

/**
 * The zone cash purchase failed: the form can be sent again.
 */
class PurchaseErrorTask extends SaveButtonEnabler {

	PurchaseErrorTask(PaymentActivity activity) {
		super(activity);
	}
}
