package com.veldavik.mobile;

/**
 * Called when the decline button of a ConfirmDialog is pressed.
 */
public interface ConfirmDeclineListener {
	void onDecline();
}
