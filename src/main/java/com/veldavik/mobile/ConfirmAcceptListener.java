package com.veldavik.mobile;

/**
 * Called when the accept button of a ConfirmDialog is pressed.
 */
public interface ConfirmAcceptListener {
	void onAccept();
}
