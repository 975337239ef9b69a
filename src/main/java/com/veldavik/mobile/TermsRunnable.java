/*
 * Shows the server's new terms in a confirm dialog built from a localized message and the terms
 * and privacy links. Accepting sends the login again and declining resets the PIN box.
 */
package com.veldavik.mobile;

import com.veldavik.mobile.i18n.Strings;
import com.veldavik.mobile.util.ConfirmDialog;

/**
 * The server has new terms: the user accepts them, which logs in again, or stays on the login
 * screen.
 */
class TermsRunnable implements Runnable {

	private final LoginActivity activity;
	private final String termUrl;
	private final String privacyPolicyUrl;

	TermsRunnable(LoginActivity activity, String termUrl, String privacyPolicyUrl) {
		this.activity = activity;
		this.termUrl = termUrl;
		this.privacyPolicyUrl = privacyPolicyUrl;
	}

	@Override
	public void run() {
		// The message is the localized text, a blank line, then each link on its own line.
		String message = Strings.get(R.string.lw_terms_message) + "\n\n" + termUrl + "\n" + privacyPolicyUrl;
		ConfirmDialog dialog = new ConfirmDialog(activity, 0, Strings.get(R.string.ws_terms), message,
				new ConfirmAcceptListener() {
					@Override
					public void onAccept() {
						activity.sendLoginRequest();
					}
				}, new ConfirmDeclineListener() {
					@Override
					public void onDecline() {
						activity.resetPinBox();
					}
				});
		// The button labels are set after construction and before show, so the dialog opens with
		// accept and decline wording.
		dialog.setPositiveText(Strings.get(R.string.tw_accept_title));
		dialog.setNegativeText(Strings.get(R.string.tw_decline_title));
		dialog.show();
	}
}
