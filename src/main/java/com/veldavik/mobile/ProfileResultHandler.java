package com.veldavik.mobile;

import android.view.View;

import com.veldavik.mobile.net.ApiResponse;
import com.veldavik.mobile.util.DialogUtils;

/**
 * The Facebook login is linked: the offer to link goes; otherwise the error is shown.
 */
class ProfileResultHandler implements Runnable {

	private final ProfilePreviewActivity activity;
	private final ApiResponse response;

	ProfileResultHandler(ProfilePreviewActivity activity, ApiResponse response) {
		this.activity = activity;
		this.response = response;
	}

	@Override
	public void run() {
		if (activity.saveDialog != null && activity.saveDialog.isShowing())
			activity.saveDialog.dismiss();
		if (response.json != null && response.json.optInt("status") == 200)
			activity.linkToFbView.setVisibility(View.GONE);
		else
			DialogUtils.showErrorDialog(activity);
	}
}
